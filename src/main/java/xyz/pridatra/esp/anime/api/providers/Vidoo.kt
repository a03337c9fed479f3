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
import unnamed.Unpacker
import unnamed.findGroup
import unnamed.findMatch
import xyz.pridatra.esp.anime.model.LinkPlay

/**
 * The player setup is packed with eval(function(p,a,c,k,e,d)...); unpacked, its file: is an HLS
 * master playlist, expanded into one link per resolution.
 */
object Vidoo {

    interface Api {
        @GET
        fun fetchPage(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>
    }

    private lateinit var api: Api

    @Synchronized
    fun getApi(): Api {
        if (!::api.isInitialized) {
            val clientBuilder = OkHttpClient.Builder()
            clientBuilder.addInterceptor(BaseUrlInterceptor("https://vidoo.tv"))
            clientBuilder.addInterceptor(RefererInterceptor("https://vidoo.tv"))
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.NONE
            clientBuilder.addInterceptor(logging)
            api = Retrofit.Builder()
                    .baseUrl("https://vidoo.tv")
                    .addConverterFactory(JsonConverterFactory.create())
                    .client(clientBuilder.build())
                    .build()
                    .create(Api::class.java)
        }
        return api
    }

    fun emitLinks(url: String, label: String, emitter: ObservableEmitter<List<LinkPlay>>) {
        var links: List<LinkPlay> = ArrayList()
        try {
            val page = getApi().fetchPage(url, url).execute().body()!!.string()
            val script = Unpacker(page.findMatch("eval\\(function\\(p,a,c,k,e,d\\).+")).unpack()
            val master = findGroup(script, "file\\s*:\\s*[\"']([^\"']+\\.m3u8[^\"']*)", 1)
            if (master.isNotEmpty()) {
                links = expandHls(getApi().fetchPage(master, url).execute().body()!!.string(), master, label, url)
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
