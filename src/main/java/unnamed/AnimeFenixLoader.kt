/*
 * Inherits FlvSiteLoader's parsing, naming its source and replacing the search path with
 * "/animes?q=".
 */
package unnamed

import xyz.pridatra.esp.anime.api.AnimeSource

/**
 * AnimeFenix, a site of AnimeFLV's kind.
 */
class AnimeFenixLoader : FlvSiteLoader() {
    override val animeSource: AnimeSource
        get() = AnimeSource.ANIMEFENIX

    override val searchPath = "/animes?q="
}
