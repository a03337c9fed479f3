package xyz.pridatra.esp.anime.api.providers

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Url
import unnamed.BaseUrlInterceptor
import unnamed.JsonConverterFactory
import unnamed.LinkCallback
import unnamed.Logger
import unnamed.RefererInterceptor
import org.json.JSONObject
import unnamed.extractBaseUrl
import unnamed.findGroup
import unnamed.parseQuality
import xyz.pridatra.esp.anime.model.LinkPlay

/**
 * Embed pages streaming.php?id=... answer their sources from ajax.php with the same query, as
 * JSON: "source" and the backup "source_bk", each a list of {file, label}.
 */
object Vidstreaming {

    interface Api {
        @GET
        fun fetchPage(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>
    }

    private lateinit var api: Api

    @Synchronized
    fun getApi(): Api {
        if (!::api.isInitialized) {
            val clientBuilder = OkHttpClient.Builder()
            clientBuilder.addInterceptor(BaseUrlInterceptor("https://vidstreaming.io"))
            clientBuilder.addInterceptor(RefererInterceptor("https://vidstreaming.io"))
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.NONE
            clientBuilder.addInterceptor(logging)
            api = Retrofit.Builder()
                    .baseUrl("https://vidstreaming.io")
                    .addConverterFactory(JsonConverterFactory.create())
                    .client(clientBuilder.build())
                    .build()
                    .create(Api::class.java)
        }
        return api
    }

    fun emitLinks(url: String, label: String, emitter: ObservableEmitter<List<LinkPlay>>) {
        val links = ArrayList<LinkPlay>()
        try {
            val query = findGroup(url, "\\?(.+)", 1)
            val body = getApi().fetchPage(extractBaseUrl(url) + "/ajax.php?" + query, url).execute().body()!!
            val json = JSONObject(body.string())
            for (key in listOf("source", "source_bk")) {
                val sources = json.optJSONArray(key) ?: continue
                for (i in 0 until sources.length()) {
                    val source = sources.getJSONObject(i)
                    val file = source.optString("file")
                    if (file.isNotEmpty()) {
                        val type = if (file.contains(".m3u8")) "hls" else "mp4"
                        links.add(LinkPlay(file, label, source.optString("label").parseQuality(), referer = url, type = type))
                    }
                }
            }
        } catch (e: Exception) {
            Logger.log(e)
        }
        emitter.onNext(links)
        emitter.onComplete()
    }

    fun parseLinks(url: String, label: String, callback: LinkCallback) {
        Observable.create<List<LinkPlay>> { emitLinks(url, label, it) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ callback.onLinks(it) }, { Logger.log(Exception(it)) })
    }
}
