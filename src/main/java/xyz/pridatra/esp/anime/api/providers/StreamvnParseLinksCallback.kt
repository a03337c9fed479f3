package xyz.pridatra.esp.anime.api.providers

import unnamed.LinkCallback
import xyz.pridatra.esp.anime.model.LinkPlay

/**
 * Adapts a LinkCallback to a Kotlin function type and forwards each received list of links
 * unchanged.
 */
internal class StreamvnParseLinksCallback(val callback: LinkCallback) : Function1<List<LinkPlay>,Unit> {
    override fun invoke(links: List<LinkPlay>) {
        callback.onLinks(links)
    }
}
