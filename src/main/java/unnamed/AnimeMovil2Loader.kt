/*
 * Uses FlvSiteLoader unchanged, including its search path, and supplies only its AnimeSource.
 */
package unnamed

import xyz.pridatra.esp.anime.api.AnimeSource

/**
 * AnimeMovil2, a site of AnimeFLV's kind.
 */
class AnimeMovil2Loader : FlvSiteLoader() {
    override val animeSource: AnimeSource
        get() = AnimeSource.ANIMEMOVIL2
}
