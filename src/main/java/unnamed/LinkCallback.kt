/*
 * Every entry name ends at onLinksPlayChanged, whose default does nothing: onResult, onLinksParsed
 * and onLinkPlays call onLinks, which calls onLinksLoaded, then onLinksPlayChanged. Overriding one
 * method cuts off those after it, and the type aliases are the same interface under other names.
 */
package unnamed

import xyz.pridatra.esp.anime.model.LinkPlay

/**
 * Receives the play links that a source or host parser found. Parsers call onLinks; a screen
 * overrides the one name it reads (onLinks, onLinksLoaded or onLinksPlayChanged), which the
 * defaults pass the links on to.
 */
interface LinkCallback {
    fun onLinks(links: List<LinkPlay>) = onLinksLoaded(links)

    fun onLinksLoaded(links: List<LinkPlay>) = onLinksPlayChanged(links)

    fun onLinksPlayChanged(links: List<LinkPlay>) {}

    fun onResult(links: List<LinkPlay>) = onLinks(links)

    fun onLinksParsed(links: List<LinkPlay>) = onLinks(links)

    fun onLinkPlays(links: List<LinkPlay>) = onLinks(links)
}

typealias LinksCallback = LinkCallback

typealias LinkPlayCallback = LinkCallback

typealias LinksPlayListener = LinkCallback
