/*
 * Extracts a direct video link from a host's page. It fetches the page, pulls out the script
 * expression that fills an element's innerHTML, evaluates it in an embedded Duktape JavaScript
 * engine and rebuilds a get_video URL from the query it yields. getApi caches one client.
 * parseLinks runs loadLinks off the main thread and delivers a list of at most one link to the
 * callback on the main thread.
 */
package xyz.pridatra.esp.anime.api.providers

import com.squareup.duktape.Duktape
import okhttp3.logging.HttpLoggingInterceptor
import unnamed.BaseUrlInterceptor
import unnamed.LinkCallback
import unnamed.Logger
import unnamed.RefererInterceptor
import retrofit2.http.Url
import io.reactivex.Observable
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import unnamed.JsonConverterFactory
import retrofit2.Call
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import retrofit2.http.GET
import retrofit2.http.Header
import io.reactivex.schedulers.Schedulers
import retrofit2.Retrofit
import unnamed.extractBaseUrl
import unnamed.findGroup
import xyz.pridatra.esp.anime.model.LinkPlay

object Streamtape  {

    private var api : StreamtapeApi? = null

    @Synchronized
    fun getApi () : StreamtapeApi {
        if (api == null) {
            val baseUrl = "https://streamtape.com"
            val httpClient = OkHttpClient.Builder()
            httpClient.addInterceptor(BaseUrlInterceptor(baseUrl))
            httpClient.addInterceptor(RefererInterceptor(baseUrl))
            httpClient.addInterceptor(HttpLoggingInterceptor().also { it.setLevel(HttpLoggingInterceptor.Level.NONE) })

            api = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(JsonConverterFactory.create())
                .client(httpClient.build())
                .build().create(StreamtapeApi::class.java)
        }

        return api!!
    }

    /**
     * The parameter order differs from parseLinks: referer comes before label here, so parseLinks
     * passes them in this order.
     */
    private fun loadLinks(link: String, referer: String, label: String, isDub: Boolean, emitter: ObservableEmitter<List<LinkPlay>>) {
        val links = ArrayList<LinkPlay>()
        try {
            val response = getApi().fetch(link, referer).execute()

            // get baseUrl
            val url = response.raw().request.url.toString()
            val baseUrl = extractBaseUrl(url)

            val document = response.body()
            // Captures the right-hand side of the innerHTML assignment up to its semicolon.
            val script = findGroup(document!!.string(), "getElementById[^r]+\\.innerHTML\\s?=\\s?([^;]+)", 1)
            if(script.isNotEmpty()){
                // use closes the engine after evaluation. A non-string result makes the cast
                // throw, and the catch turns that into an empty list.
                val result = Duktape.create().use { it.evaluate(script) } as String
                val query = findGroup(result, "\\?(.+)", 1)
                if(query.isNotEmpty()){
                    // For example, a result ending in "?id=x&token=y" yields the base URL plus
                    // "/get_video?id=x&token=y&stream=1".
                    val finalUrl = baseUrl + "/get_video?" + query + "&stream=1"
                    links.add(LinkPlay(link = finalUrl, label = label, isDub = isDub, referer = url))
                }
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }

        emitter.onNext(links)
        emitter.onComplete()
    }

    fun parseLinks(link: String, label: String, referer: String, isDub: Boolean, callback: LinkCallback) {
        Observable.create<List<LinkPlay>> {
            loadLinks(link, referer, label, isDub, it)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ links ->
                callback.onLinks(links)
            }, {
                Logger.logException(Exception(it))
            })
    }


    interface StreamtapeApi {
        @GET
        fun fetch(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>
    }
}
