/*
 * Reuses DooplaySiteLoader as is, apart from the AnimeSource it reports.
 */
package unnamed

import xyz.pridatra.esp.anime.api.AnimeSource

/**
 * OnePieceMovil, a WordPress DooPlay site like AnimeOnline.
 */
class OnePieceMovilLoader : DooplaySiteLoader() {
    override val animeSource: AnimeSource
        get() = AnimeSource.ONEPIECEMOVIL
}
