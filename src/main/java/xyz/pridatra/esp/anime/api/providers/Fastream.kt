package xyz.pridatra.esp.anime.api.providers

import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import java.util.regex.Pattern
import unnamed.BaseUrlInterceptor
import unnamed.LinkCallback
import unnamed.Logger
import unnamed.RefererInterceptor
import unnamed.Unpacker
import unnamed.bq3
import unnamed.ea1
import unnamed.executeText
import unnamed.extractBaseUrl
import unnamed.findGroup
import unnamed.findMatch
import unnamed.hb2
import unnamed.ic2
import unnamed.ju2
import unnamed.jw2
import unnamed.kp
import unnamed.p6
import unnamed.px0
import unnamed.q11
import unnamed.wx2
import unnamed.xu2
import xyz.pridatra.esp.anime.model.LinkPlay

object Fastream {

    lateinit var api: FastreamApi
    @Synchronized
    fun getApi(): FastreamApi {
        if(!Fastream::api.isInitialized)
            Fastream::api.set(
                xu2.b().d("https://fastream.to")
                    .g(ic2.a()
                        .a(BaseUrlInterceptor("https://fastream.to"))
                        .a(RefererInterceptor("https://fastream.to"))
                        .a(HttpLoggingInterceptor().apply { b(HttpLoggingInterceptor.Level.NONE) })
                        .b())
                    .a(jw2.d())
                    .b(ea1.f())
                    .e().b(FastreamApi::class.java)
            )
        return api
    }

    fun parseLinks(linkEmbed: String, label: String, callback: LinkCallback)  {
        val links = hb2.d<List<LinkPlay>> { emitter ->
            val links = mutableListOf<LinkPlay>()
            try {
                val id = linkEmbed.findGroup("(emb\\.html\\?|embed-)([^\\.=&]+)", 2)
                // Whatever form the input link has, it is rebuilt as base +
                // "/embed-abc12.html?auto=1&referer=".
                val url = linkEmbed.extractBaseUrl().plus("/embed-").plus(id).plus(".html?auto=1&referer=")
                // The original embed link is sent as referer here, and the rebuilt page URL is the
                // referer for the playlist request.
                val page = getApi().getPage(url, linkEmbed).executeText()
                val eval = page.findMatch("eval\\(function\\(p,a,c,k,e,d\\).+")
                if (eval.isNotEmpty()){
                    val unpack = Unpacker(eval).unpack()
                    // The class [^\[\]] stops at the first bracket, so only a flat array is
                    // captured. "file" and "type" are quoted so JSONArray can parse it.
                    val sourcesSource = unpack.findGroup("sources:\\s?(\\[[^\\[\\]]+\\])", 1).replace("file:", "\"file\":").replace("type:", "\"type\":")
                    val sources = JSONArray(sourcesSource)
                    for (i in 0 until sources.length()){
                        val source = sources.getJSONObject(i)
                        val link = source.getString("file")
                        // Only m3u8 sources are expanded into variants. Other entries add nothing.
                        if (link.contains("m3u8")){
                            //get quality
                            val pattern = Pattern.compile("#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+).+\\n(.+)")
                            val matcher = pattern.matcher(getApi().getPage(link, url).executeText())
                            while (matcher.find()){
                                // Each variant URI is appended to the playlist URL up to its last
                                // slash.
                                val m3u8 = link.findMatch("http.+\\/")+matcher.group(2)
                                val q = matcher.group(1).toInt()
                                links.add(LinkPlay(m3u8, label, quality = q, referer = url))
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.logException(e)
            }
            // Emitted after errors too, so the callback may get a partial or empty list.
            emitter.onNext(links)
            emitter.onComplete()
        }.J(wx2.d()).w(p6.a())

        links.F({
            callback.onLinks(it)
        }, {

        })
    }

    interface FastreamApi {
        @px0
        fun getPage(@bq3 url: String, @q11("Referer")referer: String): kp<ju2>
    }

}
