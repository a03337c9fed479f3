package xyz.pridatra.esp.anime.api.providers

import io.reactivex.Observable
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
import unnamed.Unpacker
import unnamed.findMatch
import xyz.pridatra.esp.anime.model.LinkPlay

/**
 * Page fetching for the host parsers that only read pages: one API a host, whose base URL gives
 * the user agent and cookies BaseUrlInterceptor adds.
 */
object HostPages {

    interface Api {
        @GET
        fun fetchPage(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>

        /** Streaming, so that only the headers are read when the answer is the file itself. */
        @Streaming
        @GET
        fun fetchDownload(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>
    }

    private val apis = HashMap<String, Api>()

    @Synchronized
    fun getApi(baseUrl: String): Api = apis.getOrPut(baseUrl) {
        val clientBuilder = OkHttpClient.Builder()
        clientBuilder.addInterceptor(BaseUrlInterceptor(baseUrl))
        clientBuilder.addInterceptor(RefererInterceptor(baseUrl))
        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.NONE
        clientBuilder.addInterceptor(logging)
        Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(JsonConverterFactory.create())
                .client(clientBuilder.build())
                .build()
                .create(Api::class.java)
    }

    /** The text of the page at url, asked for with the given Referer through baseUrl's API. */
    fun fetchPage(baseUrl: String, url: String, referer: String): String =
            getApi(baseUrl).fetchPage(url, referer).execute().body()!!.string()

    /** The player script of the page at url, unpacked from its eval(function(p,a,c,k,e,d)...). */
    fun fetchUnpacked(baseUrl: String, url: String, referer: String): String =
            Unpacker(fetchPage(baseUrl, url, referer).findMatch("eval\\(function\\(p,a,c,k,e,d\\).+")).unpack()
}

/**
 * Runs find on an IO thread and hands the links it added to callback on the main thread; when find
 * fails, the failure is logged and the links added so far are handed on.
 */
fun parseLinksOffMain(callback: LinkCallback, find: (MutableList<LinkPlay>) -> Unit) {
    Observable.create<List<LinkPlay>> { emitter ->
        val links = ArrayList<LinkPlay>()
        try {
            find(links)
        } catch (e: Exception) {
            Logger.log(e)
        }
        emitter.onNext(links)
        emitter.onComplete()
    }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ callback.onLinks(it) }, { Logger.log(Exception(it)) })
}
