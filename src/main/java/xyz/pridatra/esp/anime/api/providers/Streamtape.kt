package xyz.pridatra.esp.anime.api.providers

import com.squareup.duktape.Duktape
import okhttp3.logging.HttpLoggingInterceptor
import unnamed.BaseUrlInterceptor
import unnamed.LinkCallback
import unnamed.Logger
import unnamed.RefererInterceptor
import unnamed.bq3
import unnamed.hb2
import unnamed.ic2
import unnamed.ju2
import unnamed.jw2
import unnamed.kp
import unnamed.ob2
import unnamed.p6
import unnamed.px0
import unnamed.q11
import unnamed.wx2
import unnamed.xu2
import unnamed.extractBaseUrl
import unnamed.findGroup
import xyz.pridatra.esp.anime.model.LinkPlay

object Streamtape  {

    private var api : StreamtapeApi? = null

    @Synchronized
    fun getApi () : StreamtapeApi {
        if (api == null) {
            val baseUrl = "https://streamtape.com"
            val httpClient = ic2.a()
            httpClient.a(BaseUrlInterceptor(baseUrl))
            httpClient.a(RefererInterceptor(baseUrl))
            httpClient.a(HttpLoggingInterceptor().also { it.b(HttpLoggingInterceptor.Level.NONE) })

            api = xu2.b()
                .d(baseUrl)
                .a(jw2.d())
                .g(httpClient.b())
                .e().b(StreamtapeApi::class.java)
        }

        return api!!
    }

    private fun loadLinks(link: String, referer: String, quality: String, isSubbed: Boolean, emitter: ob2<List<LinkPlay>>) {
        val links = ArrayList<LinkPlay>()
        try {
            val response = getApi().fetch(link, referer).execute()

            // get baseUrl
            val url = response.f().K().k().u().toString()
            val baseUrl = extractBaseUrl(url)

            val document = response.a()
            val script = findGroup(document!!.string(), "getElementById[^r]+\\.innerHTML\\s?=\\s?([^;]+)", 1)
            if(script.isNotEmpty()){
                val result = Duktape.create().evaluate(script) as String
                val query = findGroup(result, "\\?(.+)", 1)
                if(query.isNotEmpty()){
                    val finalUrl = baseUrl + "/get_video?" + query + "&stream=1"
                    links.add(LinkPlay(source = finalUrl, animeReleaseSource = quality, isSubbed= isSubbed, referer = url))
                }
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }

        emitter.onNext(links)
        emitter.onComplete()
    }

    fun parseLinks(link: String, label: String, referer: String, isSubbed: Boolean, callback: LinkCallback) {
        hb2.d<List<LinkPlay>> {
            loadLinks(link, referer, label, isSubbed, it)
        }.J(wx2.d())
            .w(p6.a())
            .F({ links ->
                callback.onLinks(links)
            }, {
                Logger.logException(Exception(it))
            })
    }


    interface StreamtapeApi {
        @px0
        fun fetch(@bq3 url: String, @q11("Referer") referer: String): kp<ju2>
    }
}
