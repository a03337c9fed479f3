/*
 * Inherits all fetching and parsing from DooplaySiteLoader and only names the source it serves.
 */
package unnamed

import xyz.pridatra.esp.anime.api.AnimeSource

/**
 * AloAnime, a WordPress DooPlay site like AnimeOnline.
 */
class AloAnimeLoader : DooplaySiteLoader() {
    override val animeSource: AnimeSource
        get() = AnimeSource.ALOANIME
}
