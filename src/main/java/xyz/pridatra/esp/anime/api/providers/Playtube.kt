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
import java.util.regex.Pattern
import unnamed.Unpacker
import unnamed.findMatch
import unnamed.parseQuality
import xyz.pridatra.esp.anime.model.LinkPlay

/**
 * The player setup is packed with eval(function(p,a,c,k,e,d)...); unpacked, it lists
 * sources:[{file:"..."}]. An HLS master is expanded per resolution, a plain file kept as it is.
 */
object Playtube {

    interface Api {
        @GET
        fun fetchPage(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>
    }

    private lateinit var api: Api

    @Synchronized
    fun getApi(): Api {
        if (!::api.isInitialized) {
            val clientBuilder = OkHttpClient.Builder()
            clientBuilder.addInterceptor(BaseUrlInterceptor("https://playtube.ws"))
            clientBuilder.addInterceptor(RefererInterceptor("https://playtube.ws"))
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.NONE
            clientBuilder.addInterceptor(logging)
            api = Retrofit.Builder()
                    .baseUrl("https://playtube.ws")
                    .addConverterFactory(JsonConverterFactory.create())
                    .client(clientBuilder.build())
                    .build()
                    .create(Api::class.java)
        }
        return api
    }

    fun emitLinks(originalLink: LinkPlay, emitter: ObservableEmitter<List<LinkPlay>>) {
        val links = ArrayList<LinkPlay>()
        try {
            val url = originalLink.link
            val label = originalLink.label
            val page = getApi().fetchPage(url, originalLink.referer).execute().body()!!.string()
            val script = Unpacker(page.findMatch("eval\\(function\\(p,a,c,k,e,d\\).+")).unpack()
            val m = Pattern.compile("file\\s*:\\s*[\"']([^\"']+)[\"'](?:\\s*,\\s*label\\s*:\\s*[\"']([^\"']*))?").matcher(script)
            while (m.find()) {
                val file = m.group(1)!!
                if (file.contains(".m3u8")) {
                    val playlist = getApi().fetchPage(file, url).execute().body()!!.string()
                    links.addAll(expandHls(playlist, file, label, url, originalLink.isDub))
                } else {
                    links.add(LinkPlay(file, label, m.group(2).orEmpty().parseQuality(), referer = url, isDub = originalLink.isDub))
                }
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
