/*
 * Lists the anime sites the app can load from; each constant supplies a built-in base URL and a
 * short source code. The code is used in link labels, for instance as the first bracketed part of
 * the labels AnimeflvLoader builds. getUrl, and the url property that wraps it, first look for an
 * address stored in AppConfig under the constant's lowercase name. They fall back to getBaseUrl
 * only when no such setting is present.
 */
package xyz.pridatra.esp.anime.api

import xyz.pridatra.esp.anime.utils.AppConfig

enum class AnimeSource {
    ANIMEHAY {
        override fun getBaseUrl(): String = "https://animehay.club"
        override fun getAnimeSourceCode(): String = "AH"
    },
    CRUNCHYROLL {
        override fun getBaseUrl(): String = "https://www.crunchyroll.com"
        override fun getAnimeSourceCode(): String = "CR"
    },
    MYANIMELIST {
        override  fun getBaseUrl(): String = "https://myanimelist.net"
        override fun getAnimeSourceCode(): String = "MAL"
    },
    ANIMEFENIX {
        override fun getBaseUrl(): String = "https://www3.animefenix.tv"
        override fun getAnimeSourceCode(): String = "AF"
    },
    ANIMEEPISODE {
        override fun getBaseUrl(): String = "https://animesonlinen.ac"
        override fun getAnimeSourceCode(): String = "AE"
    },
    SUPERANIMES {
        override fun getBaseUrl(): String = "https://www.superanimes.tv"
        override fun getAnimeSourceCode(): String = "SA"
    },
    OTAKUSTV {
        override fun getBaseUrl(): String = "https://www1.otakustv.com/"
        override fun getAnimeSourceCode(): String = "OT"
    },
    JKANIME {
        override fun getBaseUrl(): String = "https://jkanime.net"
        override fun getAnimeSourceCode(): String = "JA"
    },
    TIOANIME {
        override fun getBaseUrl(): String = "https://tioanime.com"
        override fun getAnimeSourceCode(): String = "TA"
    },
    ANIMEONLINE {
        override fun getBaseUrl(): String = "https://animeonline.ninja"
        override fun getAnimeSourceCode(): String = "AO"
    },
    ANIMEFLV {
        override fun getBaseUrl(): String = "https://www3.animeflv.net"
        override fun getAnimeSourceCode(): String = "AFV"
    },
    ANIMEID {
        override fun getBaseUrl(): String = "https://animeid.live"
        override fun getAnimeSourceCode(): String = "AI"
    },
    ALLANIME {
        override fun getBaseUrl(): String = "https://allanime.to"
        override fun getAnimeSourceCode(): String = "AA"
    },
    YTANIME {
        override fun getBaseUrl(): String = "https://www3.ytanime.tv"
        override fun getAnimeSourceCode(): String = "YA"
    },
    ANIMETW {
        override fun getBaseUrl(): String = "https://animetw.net"
        override fun getAnimeSourceCode(): String = "AW"
   },
    ANIMEMOVIL2 {
        override fun getBaseUrl(): String = "https://animemovil2.com"
        override fun getAnimeSourceCode(): String = "AM2"
    },
    ANIMEBLIX {
        override fun getBaseUrl(): String = "https://vwv.animeblix.org/"
        override fun getAnimeSourceCode(): String = "AB"
    },
    ANIMESPACE {
        override fun getBaseUrl(): String = "https://animespace.tv"
        override fun getAnimeSourceCode(): String = "AS"
    },
    ANIMESPS {
        override fun getBaseUrl(): String = "https://animesps.com"
        override fun getAnimeSourceCode(): String = "SPS"
    },
    ALOANIME {
        override fun getBaseUrl(): String = "https://aloanime.me"
        override fun getAnimeSourceCode(): String = "AA"
    },
    ANIMELATINOHD {
        override fun getBaseUrl(): String = "https://www.animelatinohd.com"
        override fun getAnimeSourceCode(): String = "ALH"
    },
    RZANIME {
        override fun getBaseUrl(): String = "https://www.rzanime.com"
        override fun getAnimeSourceCode(): String = "RZ"
    },
    ONEPIECEMOVIL {
        override fun getBaseUrl(): String = "https://onepiecemovil.com"
        override fun getAnimeSourceCode(): String = "OM"
    },
    ANIMEBUM {
        override fun getBaseUrl(): String = "https://animebum.net"
        override fun getAnimeSourceCode(): String = "ABU"
    },
    ANIMEXPERTO {
        override fun getBaseUrl(): String = ""
        override fun getAnimeSourceCode(): String = "AE"
    },
    MUNDODONGHUA {
        override fun getBaseUrl(): String = "https://www.mundodonghua.com/"
        override fun getAnimeSourceCode(): String = "MDH"
    }
    ;

    /**
     * Each constant must give its own address because this is abstract. getUrl returns the value
     * unchanged, so some entries keep a trailing slash and others do not.
     */
    abstract fun getBaseUrl(): String

    /**
     * Every constant shown overrides this, so the empty default applies only to a constant added
     * without its own code.
     */
    open fun getAnimeSourceCode(): String = ""

    val animeSourceCode: String
        @JvmName("animeSourceCode") get() = getAnimeSourceCode()

    /**
     * This avoids the same clash with getUrl(). The getter calls getUrl on every read, so nothing
     * is cached here and a changed setting shows up on the next access.
     */
    val url: String
        @JvmName("url") get() = getUrl()

    // A URL configured under the source's lowercase name overrides the built-in one
    fun getUrl(): String {
        // name is the constant's declared name, so ANIMEFLV reads the key "animeflv". Renaming a
        // constant changes which setting it reads.
        val urlFromPrefs = AppConfig.getString(name.lowercase())
        // Only a non-empty setting wins. Otherwise the constant's built-in address is returned.
        return if (urlFromPrefs.isNotEmpty()) {
            urlFromPrefs
        } else {
            getBaseUrl()
        }
    }
}
