/*
 * Takes all parsing from FlvSiteLoader and changes only the search route, so a search goes to
 * "/directorio?q=one+piece".
 */
package unnamed

import xyz.pridatra.esp.anime.api.AnimeSource

/**
 * TioAnime, a site of AnimeFLV's kind.
 */
class TioAnimeLoader : FlvSiteLoader() {
    override val animeSource: AnimeSource
        get() = AnimeSource.TIOANIME

    override val searchPath = "/directorio?q="
}
