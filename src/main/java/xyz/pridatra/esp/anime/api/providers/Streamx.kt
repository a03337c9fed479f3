package xyz.pridatra.esp.anime.api.providers

import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import unnamed.BaseUrlInterceptor
import unnamed.LinkCallback
import unnamed.Logger
import unnamed.RefererInterceptor
import unnamed.bq3
import unnamed.ea1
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
import unnamed.findGroup
import unnamed.findMatch
import xyz.pridatra.esp.anime.model.LinkPlay

object Streamx {
    private var api: StreamxApi? = null

    @Synchronized
    fun getEndpoint(): StreamxApi {
        if (api == null) {
            val baseUrl = "https://embed.streamx.me";
            val httpClient = ic2.a()
            httpClient.a(BaseUrlInterceptor(baseUrl))
            httpClient.a(RefererInterceptor(baseUrl))
            val interceptor = HttpLoggingInterceptor()
            interceptor.b(HttpLoggingInterceptor.Level.NONE)
            httpClient.a(interceptor)
            val client = xu2.b()
                    .d(baseUrl)
                    .a(jw2.d())
                    .b(ea1.f())
                    .g(httpClient.b())
                    .e()
            api = client.b(StreamxApi::class.java)
        }
        return api!!
    }

    private fun loadLinks(linkEmbed: String, referer: String, label: String, emitter: ob2<List<LinkPlay>>) {
        try {
            val response = getEndpoint().fetch(linkEmbed, referer).execute()
            val body = response.a()
            val document = body!!.string()
            val window = findGroup(document, "window\\.open\\('([^']+)", 1)
            if (window.length > 0) {
                val quality = findGroup(window, "(240|360|480|720|1080)p", 1, "720").toInt()
                val link = LinkPlay(source = window, animeReleaseSource = "[$label][DR]", label = quality)
                emitter.onNext(listOf(link))
            }
            val urlsJson = findGroup(document, "sources.+(\\[.+\\])", 1)
            if (urlsJson.length > 0) {
                val links = ArrayList<LinkPlay>()
                val jsonArray = JSONArray(urlsJson)
                val jsonArraySize = jsonArray.length()
                var i = 0
                while (i < jsonArraySize) {
                    val jsonObject = jsonArray.getJSONObject(i)
                    val debugJson = jsonObject.toString()
                    Logger.debug("STREAMX", debugJson)
                    val url = jsonObject.getString("file")
                    val quality = jsonObject.getString("label")
                    var intQuality: Int
                    intQuality = if (findMatch(quality, "\\d+").length == 0) {
                        findGroup(url, "(240|360|480|720|1080)p", 1, "720").toInt()
                    } else {
                        findMatch(quality, "\\d+", "720").toInt()
                    }
                    val isHLS = if (jsonObject.has("type")) {
                        jsonObject.getString("type") == "hls"
                    } else {
                        false
                    }
                    val type = if (url.contains("google")) "GV" else if (url.contains("fbcdn")) "FB" else if (isHLS) "HLS" else "EB"
                    if (url.contains("m3u8")) {
                        val newLinks = Openstream.parsePlaylist(url, "[$label][HLS]")
                        links.addAll(newLinks)
                    } else {
                        val linkPlay = LinkPlay(source = url, animeReleaseSource = "[$label][$type]", label = intQuality, extractor = "hls")
                        links.add(linkPlay)
                    }
                    i++
                }
                emitter.onNext(links)
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }
        emitter.onComplete()
    }

    fun parseLinks(linkEmbed: String, animeSource: String, referer: String, callback: LinkCallback) {
        hb2.d<List<LinkPlay>> { emitter -> loadLinks(linkEmbed, referer, animeSource, emitter) }
                .J(wx2.d())
                .w(p6.a())
                .F({ links -> callback.onLinks(links) }, { error -> })
    }

    interface StreamxApi {
        @px0
        fun fetch(@bq3 link: String, @q11("Referer") referer: String): kp<ju2>
    }
}
