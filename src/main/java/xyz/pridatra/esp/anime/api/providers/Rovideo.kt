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
import org.json.JSONArray
import unnamed.findGroup
import unnamed.parseQuality
import xyz.pridatra.esp.anime.model.LinkPlay

/**
 * The player page lists its files in plain JS: sources: [{file: "...", label: "720p"}, ...].
 */
object Rovideo {

    interface Api {
        @GET
        fun fetchPage(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>
    }

    private lateinit var api: Api

    @Synchronized
    fun getApi(): Api {
        if (!::api.isInitialized) {
            val clientBuilder = OkHttpClient.Builder()
            clientBuilder.addInterceptor(BaseUrlInterceptor("https://rovideo.net"))
            clientBuilder.addInterceptor(RefererInterceptor("https://rovideo.net"))
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.NONE
            clientBuilder.addInterceptor(logging)
            api = Retrofit.Builder()
                    .baseUrl("https://rovideo.net")
                    .addConverterFactory(JsonConverterFactory.create())
                    .client(clientBuilder.build())
                    .build()
                    .create(Api::class.java)
        }
        return api
    }

    fun emitLinks(url: String, label: String, referer: String, emitter: ObservableEmitter<List<LinkPlay>>) {
        val links = ArrayList<LinkPlay>()
        try {
            val page = getApi().fetchPage(url, referer).execute().body()!!.string()
            // Quoting the bare keys and the single-quoted strings turns the literal into JSON.
            val sources = JSONArray(findGroup(page, "sources\\s*:\\s*(\\[[^\\]]+\\])", 1)
                    .replace(Regex("(\\w+)\\s*:\\s*(?=[\"'])"), "\"$1\":")
                    .replace("'", "\""))
            for (i in 0 until sources.length()) {
                val source = sources.optJSONObject(i)
                val file = source?.optString("file") ?: sources.getString(i)
                if (file.isNotEmpty()) {
                    links.add(LinkPlay(file, label, source?.optString("label").orEmpty().parseQuality(), referer = url))
                }
            }
        } catch (e: Exception) {
            Logger.log(e)
        }
        emitter.onNext(links)
        emitter.onComplete()
    }

    fun parseLinks(url: String, label: String, referer: String, callback: LinkCallback) {
        Observable.create<List<LinkPlay>> { emitLinks(url, label, referer, it) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ callback.onLinks(it) }, { Logger.log(Exception(it)) })
    }
}
