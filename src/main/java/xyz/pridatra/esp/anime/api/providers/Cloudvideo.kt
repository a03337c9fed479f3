package xyz.pridatra.esp.anime.api.providers

import java.util.regex.Pattern
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import unnamed.BaseUrlInterceptor
import unnamed.JsoupParser
import unnamed.LinksCallback
import unnamed.Logger
import unnamed.RefererInterceptor
import unnamed.ScriptUnpacker
import unnamed.bq3
import unnamed.findGroup
import unnamed.findMatch
import unnamed.hb2
import unnamed.ic2
import unnamed.jf2
import unnamed.ju2
import unnamed.jw2
import unnamed.kp
import unnamed.ob2
import unnamed.p6
import unnamed.px0
import unnamed.q11
import unnamed.qm
import unnamed.toFormBody
import unnamed.vs2
import unnamed.wx2
import unnamed.xu2
import xyz.pridatra.esp.anime.model.LinkPlay

object Cloudvideo {
    private fun parseLinks(link: String, label: String, ref: String, it: ob2<List<LinkPlay>>) {
        val links = mutableListOf<LinkPlay>()
        try {
            val data = getApi().getPage(link, ref).execute().a().let { JsoupParser.parse(it!!.string()) }
            val reqBody = ("op=" + data.Z0("input[name=op]").i("value") + "&usr_login=" +
                    data.Z0("input[name=usr_login]").i("value") + "&id=" + data.Z0("input[name=id]").i("value") +
                    "&fname=" + data.Z0("input[name=fname]").i("value") + "&referer=" +
                    data.Z0("input[name=referer]").i("value") + "&hash=" + data.Z0("input[name=hash]").i("value") +
                    "&imhuman=" + data.Z0("input[name=imhuman]").i("value")).toFormBody()

            val resp = getApi().postForm(link, reqBody, link).execute().a()
            val scriptData = resp!!.string().findMatch("eval\\(function\\(.+")
            if (scriptData.isNotEmpty()) {
                val scriptResult = ScriptUnpacker(scriptData).unpack()
                if (scriptResult.isNotEmpty()) {
                    val sources = scriptResult.findGroup("sources:(\\[[^\\]]+\\])", 1)
                        .replace("src:", "\"src\":")
                        .replace("type:", "\"type\":")
                    val json = JSONArray(sources)
                    for (i in 0 until json.length()) {
                        val src = json.getJSONObject(i).getString("src")
                        if (src.contains("m3u8")) {
                            val m3u8Data = getApi().getPage(src, link).execute().a()!!.string()
                            val m3u8Matcher = Pattern.compile("#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+).+\\n(.+)").matcher(m3u8Data)
                            while (m3u8Matcher.find()) {
                                val url = m3u8Matcher.group(2)
                                val quality = m3u8Matcher.group(1).toInt()
                                links.add(LinkPlay(url, label, quality, referer = link))
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }
        it.onNext(links)
        it.onComplete()
    }

    fun parseLinks(link: String, label: String, referer: String, callback: LinksCallback) {
        hb2.d<List<LinkPlay>> {
            parseLinks(link, label, referer, it)
        }.J(wx2.d())
            .w(p6.a())
            .F({
                callback.onLinksLoaded(it)
            }, {
                Logger.logException(Exception(it))
            })
    }

    interface CloudvideoApi {
        @px0
        fun getPage(@bq3 url: String, @q11("Referer") referer: String): kp<ju2>

        @jf2
        fun postForm(@bq3 url: String, @qm requestBody: vs2, @q11("Referer") referer: String): kp<ju2>
    }

    private var api: CloudvideoApi? = null
    @Synchronized
    fun getApi(): CloudvideoApi {
        if (api == null) {
            val httpClient = ic2.a()
            httpClient.a(BaseUrlInterceptor(baseUrl))
            httpClient.a(RefererInterceptor(baseUrl))
            httpClient.a(HttpLoggingInterceptor().apply { b(HttpLoggingInterceptor.Level.NONE) })
            api = xu2.b()
                .d(baseUrl)
                .a(jw2.d())
                .g(httpClient.b())
                .e().b(CloudvideoApi::class.java)
        }
        return api!!
    }
    private const val baseUrl = "https://cloudvideo.tv"
}
