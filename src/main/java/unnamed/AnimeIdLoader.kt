/*
 * Inherits FlvSiteLoader's parsing, naming its source and replacing the search path with
 * "/buscar?q=".
 */
package unnamed

import xyz.pridatra.esp.anime.api.AnimeSource

/**
 * AnimeID, a site of AnimeFLV's kind.
 */
class AnimeIdLoader : FlvSiteLoader() {
    override val animeSource: AnimeSource
        get() = AnimeSource.ANIMEID

    override val searchPath = "/buscar?q="
}
