/*
 * Inherits FlvSiteLoader's parsing, naming its source and replacing the search path with
 * "/animes?buscar=".
 */
package unnamed

import xyz.pridatra.esp.anime.api.AnimeSource

/**
 * AnimeLatinoHD, a site of AnimeFLV's kind.
 */
class AnimeLatinoHdLoader : FlvSiteLoader() {
    override val animeSource: AnimeSource
        get() = AnimeSource.ANIMELATINOHD

    override val searchPath = "/animes?buscar="
}
