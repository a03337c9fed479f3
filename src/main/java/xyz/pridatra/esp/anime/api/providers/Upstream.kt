package xyz.pridatra.esp.anime.api.providers

import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import java.util.regex.Pattern
import unnamed.BaseUrlInterceptor
import unnamed.LinksCallback
import unnamed.Logger
import unnamed.RefererInterceptor
import unnamed.ScriptUnpacker
import unnamed.bq3
import unnamed.findGroup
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
import xyz.pridatra.esp.anime.model.LinkPlay

object Upstream {

    private var cachedApi: Api? = null

    fun links(originalLink: LinkPlay, callback: LinksCallback) {
        hb2.d<List<LinkPlay>> { fetchLinks(originalLink, it) }
            .J(wx2.d())
            .w(p6.a())
            .F(
                { links: List<LinkPlay> -> callback.onLinksLoaded(links) },
                { error: Throwable -> Logger.error(Exception(error)) }
            )
    }

    fun fetchLinks(originalLink: LinkPlay, emitter: ob2<List<LinkPlay>>) {
        try {
            val link = originalLink.link
            val label = originalLink.label
            // The Referer comes from the incoming link, so each host sees the page it was reached
            // from.
            val response = getApi().getPage(link, originalLink.referer).execute()
            // URL of the request that was finally made, used as referer
            val referer = response.f().K().k().u().toString()
            val body = response.a()!!.string()

            // The sources are hidden in packed eval(function(...)) scripts
            val matcher = Pattern.compile("eval\\(function\\(.+").matcher(body)
            val bodyEval = StringBuilder()
            while (matcher.find()) {
                val group = matcher.group()
                val someDecoder = ScriptUnpacker(group).unpack()
                bodyEval.append(someDecoder)
            }
            Logger.debug("UPSTREAM", bodyEval.toString())
            // With no sources found the default is "". JSONArray("") then throws, and the
            // exception is logged below.
            val jsSources = findGroup(bodyEval.toString(), "sources:(\\[[^\\[]+\\])", 1, "")
                .replace("file:", "\"file\":")
                .trim()
            val jsonArray = JSONArray(jsSources)
            val list = arrayListOf<LinkPlay>()
            val total = jsonArray.length()
            for (i in 0 until total) {
                val source = jsonArray.getJSONObject(i)
                val file = source.getString("file")
                // An m3u8 source is treated as a master playlist. Every variant entry becomes its
                // own link, all sharing this label and referer.
                if (file.contains("m3u8")) {
                    val m3u8Body = getApi().getPage(file, referer).execute()
                    // Quality is the height in RESOLUTION, so 1280x720 gives 720. The URI is the
                    // next line and is used as written, even if relative.
                    val qualityPattern = Pattern.compile("#EXT-X-STREAM-INF.+\\d+x(\\d+).+\\n(.+)")
                    val m3u8Response = m3u8Body.a()!!
                    val matcher2 = qualityPattern.matcher(m3u8Response.string())
                    while (matcher2.find()) {
                        val quality = matcher2.group(1)
                        val linkHlsFile = matcher2.group(2)
                        list.add(
                            LinkPlay(
                                link = linkHlsFile,
                                label = label,
                                quality = Integer.parseInt(quality),
                                referer = referer,
                                isDub = originalLink.isDub
                            )
                        )
                    }
                } else {
                    list.add(
                        LinkPlay(
                            link = file,
                            label = label,
                            referer = referer,
                            isDub = originalLink.isDub
                        )
                    )
                }
            }
            // One failing source, such as a playlist without a body, throws and discards the whole
            // list. In that case only completion is signalled.
            emitter.onNext(list)
        } catch (e: Exception) {
            Logger.error(e)
        }
        emitter.onComplete()
    }

    @Synchronized
    fun getApi(): Api {
        if (cachedApi == null) {
            val builder = ic2.a()
            builder.a(BaseUrlInterceptor("https://upstream.to", false))
            builder.a(RefererInterceptor("https://upstream.to"))

            if (true) {
                val logging = HttpLoggingInterceptor()
                logging.level = HttpLoggingInterceptor.Level.NONE
                builder.a(logging)
            }
            cachedApi = xu2.b()
                .d("https://upstream.to")
                .a(jw2.d())
                .g(builder.b())
                .e()
                .b(Api::class.java)
        }
        return cachedApi!!
    }

    interface Api {


        @px0
        fun getPage(@bq3 link: String, @q11("Referer") referer: String): kp<ju2>
    }
}
