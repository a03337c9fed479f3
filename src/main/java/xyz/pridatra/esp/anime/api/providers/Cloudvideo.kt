package xyz.pridatra.esp.anime.api.providers

import okhttp3.HttpUrl.Companion.toHttpUrl
import java.util.regex.Pattern
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import unnamed.BaseUrlInterceptor
import org.jsoup.Jsoup
import unnamed.LinksCallback
import unnamed.Logger
import unnamed.RefererInterceptor
import unnamed.ScriptUnpacker
import retrofit2.http.Url
import unnamed.findGroup
import unnamed.findMatch
import io.reactivex.Observable
import okhttp3.OkHttpClient
import retrofit2.http.POST
import okhttp3.ResponseBody
import unnamed.JsonConverterFactory
import retrofit2.Call
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Body
import unnamed.toFormBody
import okhttp3.RequestBody
import io.reactivex.schedulers.Schedulers
import retrofit2.Retrofit
import xyz.pridatra.esp.anime.model.LinkPlay

object Cloudvideo {
    private fun parseLinks(link: String, label: String, ref: String, emitter: ObservableEmitter<List<LinkPlay>>) {
        val links = mutableListOf<LinkPlay>()
        try {
            val data = getApi().getPage(link, ref).execute().body().let { Jsoup.parse(it!!.string()) }
            val reqBody = ("op=" + data.selectFirst("input[name=op]")!!.attr("value") + "&usr_login=" +
                    data.selectFirst("input[name=usr_login]")!!.attr("value") + "&id=" + data.selectFirst("input[name=id]")!!.attr("value") +
                    "&fname=" + data.selectFirst("input[name=fname]")!!.attr("value") + "&referer=" +
                    data.selectFirst("input[name=referer]")!!.attr("value") + "&hash=" + data.selectFirst("input[name=hash]")!!.attr("value") +
                    "&imhuman=" + data.selectFirst("input[name=imhuman]")!!.attr("value")).toFormBody()

            val resp = getApi().postForm(link, reqBody, link).execute().body()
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
                            val m3u8Data = getApi().getPage(src, link).execute().body()!!.string()
                            val m3u8Matcher = Pattern.compile("#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+).*\\n(.+)").matcher(m3u8Data)
                            while (m3u8Matcher.find()) {
                                val url = src.toHttpUrl().resolve(m3u8Matcher.group(2))!!.toString()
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
        emitter.onNext(links)
        emitter.onComplete()
    }

    fun parseLinks(link: String, label: String, referer: String, callback: LinksCallback) {
        Observable.create<List<LinkPlay>> {
            parseLinks(link, label, referer, it)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                callback.onLinks(it)
            }, {
                Logger.logException(Exception(it))
            })
    }

    interface CloudvideoApi {
        @GET
        fun getPage(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>

        @POST
        fun postForm(@Url url: String, @Body requestBody: RequestBody, @Header("Referer") referer: String): Call<ResponseBody>
    }

    private var api: CloudvideoApi? = null
    @Synchronized
    fun getApi(): CloudvideoApi {
        if (api == null) {
            val httpClient = OkHttpClient.Builder()
            httpClient.addInterceptor(BaseUrlInterceptor(baseUrl))
            httpClient.addInterceptor(RefererInterceptor(baseUrl))
            httpClient.addInterceptor(HttpLoggingInterceptor().apply { setLevel(HttpLoggingInterceptor.Level.NONE) })
            api = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(JsonConverterFactory.create())
                .client(httpClient.build())
                .build().create(CloudvideoApi::class.java)
        }
        return api!!
    }
    private const val baseUrl = "https://cloudvideo.tv"
}
