/*
 * Inherits all fetching and parsing from DooplaySiteLoader and only names its source.
 */
package unnamed

import xyz.pridatra.esp.anime.api.AnimeSource

/**
 * AnimeSPS, a WordPress DooPlay site like AnimeOnline.
 */
class AnimeSpsLoader : DooplaySiteLoader() {
    override val animeSource: AnimeSource
        get() = AnimeSource.ANIMESPS
}
