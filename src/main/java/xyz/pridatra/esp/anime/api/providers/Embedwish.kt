package xyz.pridatra.esp.anime.api.providers

import android.util.Log
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import java.util.regex.Pattern
import unnamed.AnimeApiClients
import unnamed.BaseUrlInterceptor
import unnamed.LinkCallback
import unnamed.Logger
import unnamed.RefererInterceptor
import unnamed.Unpacker
import unnamed.bq3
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

object Embedwish {

    private val tag = "Embedwish_T"
    lateinit var api: EmbedwishApi
    @Synchronized
    fun getApi(): EmbedwishApi {
        // Built once on first use; @Synchronized stops two threads from both finding it
        // uninitialised and each building one.
        if(!Embedwish::api.isInitialized)
            Embedwish::api.set(
                    xu2.b().d("https://embedwish.com/")
                            .g(ic2.a()
                                    .a(BaseUrlInterceptor("https://embedwish.com/"))
                                    .a(RefererInterceptor("https://embedwish.com/"))
                                    .a(HttpLoggingInterceptor().apply { b(HttpLoggingInterceptor.Level.NONE) })
                                    .b())
                            .a(jw2.d())
                            .e().b(EmbedwishApi::class.java)
            )

        return Embedwish.api
    }
    fun parseLink(originalLink: LinkPlay, callback: LinkCallback) {
        val links = hb2.d<List<LinkPlay>> { emitter ->
            val links = mutableListOf<LinkPlay>()
            try {
                val url = originalLink.link
                Log.d(tag, "parseLink: url $url")
                val page = getApi().getPage(url).executeText()
                // Only the packed player script starting with "eval(" holds the sources. An empty
                // match means the list stays empty.
                val eval = page.findMatch("eval\\(.+")
                Log.d(tag, "parseLink: eval $eval")
                if (eval.isNotEmpty()){
                    //unpack eval
                    val unpack = Unpacker(eval).unpack()
                    Log.d(tag, "parseLink: unpack $unpack")
                    if (unpack.isNotEmpty()) {
                        val sourcesSource = unpack.findGroup("sources:(\\[[^\\]]+\\])", 1)
                        // The unpacked array uses bare JS keys, so "file" is quoted for JSONArray.
                        // For example, [{file:"a.m3u8"}] becomes [{"file":"a.m3u8"}].
                        val source = sourcesSource.replace("file:", "\"file\":")
                        val arr = JSONArray(source)
                        Log.d(tag, "parseLink: arr $arr")
                        for (i in 0 until arr.length()) {
                            val link = arr.getJSONObject(i).getString("file")
                            val text = getApi().getPage(link).executeText()
                            // Group 1 is the height from each variant's RESOLUTION, and group 2 is
                            // the URI on the next line. For example, RESOLUTION=1280x720 gives
                            // quality 720.
                            val pattern = Pattern.compile("#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+).+\\n(.+)")
                            val matcher = pattern.matcher(text)
                            while (matcher.find()){
                                var linkEx = matcher.group(2)
                                val quality = matcher.group(1).toInt()
                                if (!linkEx.startsWith("http")){
                                    linkEx = if(!linkEx.startsWith("/")){
                                        val link = link.findMatch("http.+\\/")
                                        link+linkEx
                                    }else {
                                        link.extractBaseUrl()+linkEx
                                    }
                                }

                                links.add(LinkPlay(linkEx, originalLink.label, quality, referer = url, isDub = originalLink.isDub))
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Any failure, whether network, regex, JSON or number parsing, is only logged, and
                // the links collected so far are still emitted below.
                Logger.logException(e)
            }
            // Emitted even after an error, so the callback can receive an empty or partial list.
            emitter.onNext(links)
            emitter.onComplete()
        }.J(wx2.d()).w(p6.a())

        links.F({
            callback.onLinks(it)
        }, {
            Logger.logException(Exception(it))
        })
    }

    interface EmbedwishApi {
        @px0
        fun getPage(@bq3 url: String, @q11("referer") referer: String = AnimeApiClients.getMundoDonghuaUrl()):kp<ju2>
    }
}
