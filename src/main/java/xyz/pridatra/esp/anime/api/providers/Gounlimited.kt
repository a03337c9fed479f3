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
 * The player setup is packed with eval(function(p,a,c,k,e,d)...); once unpacked it names the
 * video file in src:"..." or sources:["..."].
 */
object Gounlimited {

    interface Api {
        @GET
        fun fetchPage(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>
    }

    private lateinit var api: Api

    @Synchronized
    fun getApi(): Api {
        if (!::api.isInitialized) {
            val clientBuilder = OkHttpClient.Builder()
            clientBuilder.addInterceptor(BaseUrlInterceptor("https://gounlimited.to"))
            clientBuilder.addInterceptor(RefererInterceptor("https://gounlimited.to"))
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.NONE
            clientBuilder.addInterceptor(logging)
            api = Retrofit.Builder()
                    .baseUrl("https://gounlimited.to")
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
            val page = getApi().fetchPage(url, url).execute().body()!!.string()
            val script = Unpacker(page.findMatch("eval\\(function\\(p,a,c,k,e,d\\).+")).unpack()
            val file = findGroup(script, "(?:src|sources)\\s*:\\s*\\[?\\s*[\"'](http[^\"']+)", 1)
            if (file.isNotEmpty()) {
                links.add(LinkPlay(file, label, referer = url))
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
