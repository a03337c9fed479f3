/*
 * Uses FlvSiteLoader unchanged and supplies only its AnimeSource.
 */
package unnamed

import xyz.pridatra.esp.anime.api.AnimeSource

/**
 * AnimeTW, a site of AnimeFLV's kind.
 */
class AnimeTwLoader : FlvSiteLoader() {
    override val animeSource: AnimeSource
        get() = AnimeSource.ANIMETW
}
