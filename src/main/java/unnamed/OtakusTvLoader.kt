/*
 * Reuses FlvSiteLoader, overriding only the reported source and the search path, written without a
 * leading slash.
 */
package unnamed

import xyz.pridatra.esp.anime.api.AnimeSource

/**
 * OtakusTV, a site of AnimeFLV's kind; its base URL ends with '/', which SiteLoader.absoluteUrl allows for.
 */
class OtakusTvLoader : FlvSiteLoader() {
    override val animeSource: AnimeSource
        get() = AnimeSource.OTAKUSTV

    override val searchPath = "buscador?q="
}
