/*
 * Inherits all fetching and parsing from DooplaySiteLoader and supplies only its AnimeSource.
 */
package unnamed

import xyz.pridatra.esp.anime.api.AnimeSource

/**
 * AnimeEpisode, a WordPress DooPlay site like AnimeOnline.
 */
class AnimeEpisodeLoader : DooplaySiteLoader() {
    override val animeSource: AnimeSource
        get() = AnimeSource.ANIMEEPISODE
}
