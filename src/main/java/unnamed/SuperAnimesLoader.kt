/*
 * Only the source differs; search, details and players all come from DooplaySiteLoader.
 */
package unnamed

import xyz.pridatra.esp.anime.api.AnimeSource

/**
 * SuperAnimes, a WordPress DooPlay site like AnimeOnline.
 */
class SuperAnimesLoader : DooplaySiteLoader() {
    override val animeSource: AnimeSource
        get() = AnimeSource.SUPERANIMES
}
