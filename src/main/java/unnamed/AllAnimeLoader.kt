/*
 * Inherits all fetching and parsing from DooplaySiteLoader and only names the source it serves.
 */
package unnamed

import xyz.pridatra.esp.anime.api.AnimeSource

/**
 * AllAnime, a WordPress DooPlay site like AnimeOnline.
 */
class AllAnimeLoader : DooplaySiteLoader() {
    override val animeSource: AnimeSource
        get() = AnimeSource.ALLANIME
}
