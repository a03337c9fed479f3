/*
 * Gives a named (List<LinkPlay>) -> Unit bound to one LinkCallback.
 */
package xyz.pridatra.esp.anime.api.providers

import unnamed.LinkCallback
import xyz.pridatra.esp.anime.model.LinkPlay

/**
 * The callback is fixed at construction, and every call reaches that same callback.
 */
internal class ZippyShareOnNext(private val callback: LinkCallback) : (List<LinkPlay>) -> Unit {
    /**
     * Passes each emitted list of links to the callback unchanged.
     */
    override fun invoke(links: List<LinkPlay>) {
        callback.onLinks(links)
    }
}
