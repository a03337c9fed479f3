package xyz.pridatra.esp.anime.api.providers

import android.annotation.SuppressLint
import okhttp3.logging.HttpLoggingInterceptor
import unnamed.BaseUrlInterceptor
import unnamed.LinksCallback
import unnamed.Logger
import unnamed.RefererInterceptor
import unnamed.bq3
import unnamed.findGroup
import unnamed.findMatch
import unnamed.hb2
import unnamed.ic2
import unnamed.ju2
import unnamed.jw2
import unnamed.kp
import unnamed.ob2
import unnamed.p6
import unnamed.px0
import unnamed.q11
import unnamed.u11
import unnamed.wx2
import unnamed.xu2
import xyz.pridatra.esp.anime.model.LinkPlay

object DoodTo {

    private fun parseLinks(originalLink: LinkPlay, it: ob2<List<LinkPlay>>) {
        val links = mutableListOf<LinkPlay>()
        try {
            var origin = originalLink.link
            val label = originalLink.label
            var response =
                getApi().getPage(origin.replace(Regex("\\/d\\/"), "/e/"), originalLink.referer).execute()
            val redirectUrl = response.f().K().k().u().toString()
            if (redirectUrl.contains("/d/")) {
                response =
                    getApi().getPage(
                        redirectUrl.replace(Regex("\\/d\\/"), "/e/"),
                        originalLink.referer
                    ).execute()
                origin = redirectUrl
            }
            val page = response.a()!!
            val data = page.string()
            val md5 = data.findMatch("\\/pass_md5[^']+")
            Logger.log("DOOD", md5)
            if (md5.isNotEmpty()) {
                val md5Url = origin.findMatch("https?:\\/\\/[^\\/]+") + md5
                val responseMd5 = getApi().getAjaxPage(md5Url, origin).execute().a()
                val md5Response = responseMd5!!.string()
                if (md5Response.isNotEmpty() && md5Response.startsWith("http")) {
                    val linkToPlay = makeTokenUrl(md5Response, md5.findGroup("\\/([^\\/]+)$", 1))
                    links.add(
                        LinkPlay(linkToPlay, label, referer = origin, isSlow = originalLink.isDub)
                    )
                }
            }
        } catch (ex: Exception) {
            Logger.logException(ex)
        }
        it.onNext(links)
        it.onComplete()
    }

    // Appends a random 10-character suffix, the token and the current time as expiry
    fun makeTokenUrl(link: String, token: String): String {
        val random = StringBuilder()
        for (i in 0..9) {
            random.append(
                ALPHA_NUMERIC.toCharArray()[Math.floor(
                    (Math.random() * ALPHA_NUMERIC.length).toDouble()
                ).toInt()]
            )
        }
        return "$link$random?token=$token&expiry=${System.currentTimeMillis()}"
    }

    @SuppressLint("CheckResult")
    fun parseLinks(originalLink: LinkPlay, callback: LinksCallback) {
        hb2.d<List<LinkPlay>> {
            parseLinks(originalLink, it)
        }.J(wx2.d())
            .w(p6.a())
            .F({
                callback.onLinksLoaded(it)
            }, {
                Logger.logException(Exception(it))
            })
    }

    interface DoodToApi {
        @px0
        fun getPage(@bq3 url: String, @q11("Referer") referer: String): kp<ju2>

        @px0
        @u11("x-requested-with: XMLHttpRequest")
        fun getAjaxPage(@bq3 url: String, @q11("Referer") referer: String): kp<ju2>

    }

    private var api: DoodToApi? = null
    @Synchronized
    fun getApi(): DoodToApi {
        if (api == null) {
            val httpClient = ic2.a()
            httpClient.a(BaseUrlInterceptor(baseUrl))
            httpClient.a(RefererInterceptor(baseUrl))
            httpClient.a(HttpLoggingInterceptor().apply { b(HttpLoggingInterceptor.Level.NONE) })
            api = xu2.b()
                .d(baseUrl)
                .a(jw2.d())
                .g(httpClient.b())
                .e().b(DoodToApi::class.java)
        }
        return api!!
    }


    private const val baseUrl = "https://dood.to"
    private const val ALPHA_NUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

}
