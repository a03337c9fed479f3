/*
 * Function object that forwards each list of LinkPlay items it receives to its LinkCallback.
 */
package xyz.pridatra.esp.anime.api.providers

import unnamed.LinkCallback
import xyz.pridatra.esp.anime.model.LinkPlay

internal class LotusOnNext(private val callback: LinkCallback) : (List<LinkPlay>) -> Unit {

    override fun invoke(list: List<LinkPlay>) {
        callback.onLinks(list)
    }

}
