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
import retrofit2.http.Streaming
import retrofit2.http.Url
import unnamed.BaseUrlInterceptor
import unnamed.JsonConverterFactory
import unnamed.LinkCallback
import unnamed.Logger
import unnamed.RefererInterceptor
import unnamed.extractBaseUrl
import unnamed.findGroup
import xyz.pridatra.esp.anime.model.LinkPlay

/**
 * A Drive file page (/file/d/ID/...) or open?id=ID link. The download address /uc redirects to
 * the file itself; for large files it answers a warning page whose confirm token is sent back.
 */
object GoogleDrive {

    interface Api {
        /** Streaming, so that only the headers are read when the answer is the file itself. */
        @Streaming
        @GET
        fun fetchDownload(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>
    }

    private lateinit var api: Api

    @Synchronized
    fun getApi(): Api {
        if (!::api.isInitialized) {
            val clientBuilder = OkHttpClient.Builder()
            clientBuilder.addInterceptor(BaseUrlInterceptor("https://drive.google.com"))
            clientBuilder.addInterceptor(RefererInterceptor("https://drive.google.com"))
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.NONE
            clientBuilder.addInterceptor(logging)
            api = Retrofit.Builder()
                    .baseUrl("https://drive.google.com")
                    .addConverterFactory(JsonConverterFactory.create())
                    .client(clientBuilder.build())
                    .build()
                    .create(Api::class.java)
        }
        return api
    }

    fun emitLinks(url: String, label: String, subtitle: String, emitter: ObservableEmitter<List<LinkPlay>>) {
        val links = ArrayList<LinkPlay>()
        try {
            val id = findGroup(url, "(?:/d/|[?&]id=)([\\w-]+)", 1)
            if (id.isNotEmpty()) {
                var download = extractBaseUrl(url) + "/uc?export=download&id=" + id
                val response = getApi().fetchDownload(download, url).execute()
                val contentType = response.raw().header("Content-Type").orEmpty()
                if (contentType.startsWith("text/html")) {
                    val confirm = findGroup(response.body()!!.string(), "confirm=([\\w-]+)", 1)
                    download = if (confirm.isNotEmpty()) "$download&confirm=$confirm" else ""
                } else {
                    response.body()?.close()
                    download = response.raw().request.url.toString()
                }
                if (download.isNotEmpty()) {
                    links.add(LinkPlay(download, label, referer = url, subtitle = subtitle))
                }
            }
        } catch (e: Exception) {
            Logger.log(e)
        }
        emitter.onNext(links)
        emitter.onComplete()
    }

    fun parseLinks(url: String, label: String, subtitle: String, callback: LinkCallback) {
        Observable.create<List<LinkPlay>> { emitLinks(url, label, subtitle, it) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ callback.onLinks(it) }, { Logger.log(Exception(it)) })
    }
}
