package xyz.pridatra.esp.anime.api.providers

import org.json.JSONArray
import java.util.regex.Pattern
import okhttp3.logging.HttpLoggingInterceptor
import unnamed.BaseUrlInterceptor
import unnamed.Logger
import unnamed.RefererInterceptor
import unnamed.bq3
import unnamed.ea1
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
import unnamed.wx2
import unnamed.xu2
import unnamed.yi1
import xyz.pridatra.esp.anime.model.LinkPlay

object Zplayer {

    interface Api {

        @px0
        fun fetchPage(@bq3 url: String, @q11("Referer") referer: String): kp<ju2>
    }

    private lateinit var api: Api

    @Synchronized
    fun getApi(): Api {
        if (!this::api.isInitialized) {
            val builder = ic2.a()
            builder.a(BaseUrlInterceptor("https://v2.zplayer.live", false))
            builder.a(RefererInterceptor("https://v2.zplayer.live"))
            val loggingInterceptor = HttpLoggingInterceptor()
            loggingInterceptor.level = HttpLoggingInterceptor.Level.NONE
            builder.a(loggingInterceptor)
            api = xu2.b()
                    .d("https://v2.zplayer.live")
                    .a(jw2.d())
                    .b(ea1.f())
                    .g(builder.b())
                    .e()
                    .b(Api::class.java)
        }
        return api
    }

    fun emitLinks(linkEmbed: String, label: String, emitter: ob2<List<LinkPlay>>) {
        try {
            // The embed page is requested with itself as Referer.
            val response = getApi().fetchPage(linkEmbed, linkEmbed).execute()
            val body = response.a()!!.string()
            // Grabs the array after "sources" and quotes the bare file key so JSONArray accepts
            // it, e.g. [{file:"a.m3u8"}] becomes [{"file":"a.m3u8"}].
            val jsonSources = findGroup(body, "sources.+(\\[.+\\])", 1)
                    .replace("file:", "\"file\":")
            val json = JSONArray(jsonSources)
            Logger.log("Zplayer", json.toString())
            // An empty array gives the range 0..-1, so nothing is emitted.
            for (i in 0..(json.length()  - 1)) {
                val fileUrl = json.getJSONObject(i).getString("file")
                // Non-playlist sources go out one per list, without quality or page URL.
                if (!fileUrl.contains("m3u8")) {
                    emitter.onNext(listOf(LinkPlay(
                            url = fileUrl,
                            label = label
                    )))
                    continue
                }
                val m3u8Links = mutableListOf<LinkPlay>()
                val response2 = getApi().fetchPage(fileUrl, linkEmbed).execute()
                val m3u8Body = response2.a()!!.string()
                // A master playlist lists one variant stream per resolution
                val isVariants = m3u8Body.contains("#EXT-X-STREAM-INF")
                if (isVariants) {
                    val root = findMatch(fileUrl, "http[^?]+\\/")
                    // Group 1 is the height from RESOLUTION=WxH (1280x720 gives 720); group 2 is
                    // the next line, the variant URI.
                    val pattern = Pattern.compile("#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+).+\\n(.+)")
                    val matcher = pattern.matcher(m3u8Body)
                    while (matcher.find()) {
                        val quality = Integer.parseInt(matcher.group(1))
                        val rel = matcher.group(2)
                        m3u8Links.add(LinkPlay(
                                url = "$root$rel",
                                label = label,
                                quality = quality,
                                pageUrl = linkEmbed
                        ))
                    }
                } else {
                    // A media playlist has no resolution list, so it gets a fixed quality of 480.
                    m3u8Links.add(LinkPlay(
                            url = fileUrl,
                            label = label,
                            quality = 480,
                            pageUrl = linkEmbed
                    ))
                }
                // A master playlist with no RESOLUTION attribute yields an empty list here.
                emitter.onNext(m3u8Links)
            }
        } catch (e: Exception) {
            // A failure stops the remaining sources; lists already emitted stay delivered.
            Logger.logError(e)
        }
        emitter.onComplete()
    }

    fun parseLinks(linkEmbed: String, label: String, callback: yi1) {
        hb2.d<List<LinkPlay>> { emitter ->
            emitLinks(linkEmbed, label, emitter)
        }
                .J(wx2.d())
                .w(p6.a())
                .F({ callback.i(it) },{})

    }
}
