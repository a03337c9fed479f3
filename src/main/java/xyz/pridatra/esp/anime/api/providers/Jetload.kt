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
import unnamed.findGroup
import xyz.pridatra.esp.anime.model.LinkPlay

/**
 * The player page names an HLS master playlist (file: or src: "...m3u8"), which is expanded into
 * one link per resolution.
 */
object Jetload {

    interface Api {
        @GET
        fun fetchPage(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>
    }

    private lateinit var api: Api

    @Synchronized
    fun getApi(): Api {
        if (!::api.isInitialized) {
            val clientBuilder = OkHttpClient.Builder()
            clientBuilder.addInterceptor(BaseUrlInterceptor("https://jetload.net"))
            clientBuilder.addInterceptor(RefererInterceptor("https://jetload.net"))
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.NONE
            clientBuilder.addInterceptor(logging)
            api = Retrofit.Builder()
                    .baseUrl("https://jetload.net")
                    .addConverterFactory(JsonConverterFactory.create())
                    .client(clientBuilder.build())
                    .build()
                    .create(Api::class.java)
        }
        return api
    }

    fun emitLinks(originalLink: LinkPlay, emitter: ObservableEmitter<List<LinkPlay>>) {
        var links: List<LinkPlay> = ArrayList()
        try {
            val url = originalLink.link
            val page = getApi().fetchPage(url, originalLink.referer).execute().body()!!.string()
            val master = findGroup(page, "[\"']?(?:file|src)[\"']?\\s*:\\s*[\"']([^\"']+\\.m3u8[^\"']*)", 1)
            if (master.isNotEmpty()) {
                val playlist = getApi().fetchPage(master, url).execute().body()!!.string()
                links = expandHls(playlist, master, originalLink.label, url, originalLink.isDub)
            }
        } catch (e: Exception) {
            Logger.log(e)
        }
        emitter.onNext(links)
        emitter.onComplete()
    }

    fun parseLinks(originalLink: LinkPlay, callback: LinkCallback) {
        Observable.create<List<LinkPlay>> { emitLinks(originalLink, it) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ callback.onLinks(it) }, { Logger.log(Exception(it)) })
    }
}
