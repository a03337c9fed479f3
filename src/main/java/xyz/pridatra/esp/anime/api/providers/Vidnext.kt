/*
 * Turns a Vidnext page into playable links. emitLinks fetches the page with the given referer,
 * rewrites the page's "sources:" JavaScript literal into JSON and adds one LinkPlay per file
 * entry. parseLinks runs it on the io scheduler and delivers the list to the LinkCallback on the
 * main thread. After an exception, the links collected so far are still emitted, followed by
 * completion.
 */
package xyz.pridatra.esp.anime.api.providers

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Url
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import unnamed.BaseUrlInterceptor
import okhttp3.ResponseBody
import unnamed.JsonConverterFactory
import unnamed.LinkCallback
import unnamed.Logger
import unnamed.RefererInterceptor
import unnamed.findGroup
import xyz.pridatra.esp.anime.model.LinkPlay

object Vidnext {

    interface Api {
        @GET
        fun fetchPage(@Url url: String,
                      @Header("Referer") referer: String): Call<ResponseBody>
    }

    /**
     * Built lazily by getApi; do not read it directly.
     */
    private lateinit var api: Api

    @Synchronized
    fun getApi(): Api {
        if (!::api.isInitialized) {
            val clientBuilder = OkHttpClient.Builder()
            clientBuilder.addInterceptor(BaseUrlInterceptor("https://vidnext.net"))
            clientBuilder.addInterceptor(RefererInterceptor("https://vidnext.net"))
            val logging = HttpLoggingInterceptor()
            // NONE keeps request logging off.
            logging.level = HttpLoggingInterceptor.Level.NONE
            clientBuilder.addInterceptor(logging)
            api = Retrofit.Builder()
                    .baseUrl("https://vidnext.net")
                    .addConverterFactory(JsonConverterFactory.create())
                    .client(clientBuilder.build())
                    .build()
                    .create(Api::class.java)
        }
        return api
    }

    /**
     * The parameter order (referer before label) differs from parseLinks, which passes them by
     * position; keep both in step when changing either one.
     */
    fun emitLinks(link: String, referer: String, label: String, emitter: ObservableEmitter<List<LinkPlay>>) {
        val linkPlays = ArrayList<LinkPlay>()
        try {
            // A non-success response has a null body, and !! then throws into the catch, which
            // emits an empty list.
            val body = getApi().fetchPage(link, referer).execute().body()!!
            // Quote the JS object keys and strings so the sources array parses as JSON
            val source = body
                    .string()
                    .findGroup("sources:(\\[.+\\])", 1)
                    .replace("file:", "\"file\":")
                    .replace("label:", "\"label\":")
                    .replace("'", "\"")
            val sources = JSONArray(source)
            for (i in 0 until sources.length()) {
                val src = sources.getJSONObject(i)
                val playFile = src.getString("file")
                // Quality is fixed at 480 and the label comes from the caller, not from the
                // entry's own label. The page link is kept as the playback referer.
                linkPlays.add(LinkPlay(playFile, label, 480, referer = link))
            }
        } catch (e: Exception) {
            Logger.log(e)
        }
        // Emitted whether or not parsing failed, so subscribers always get exactly one list.
        emitter.onNext(linkPlays)
        emitter.onComplete()
    }

    fun parseLinks(link: String, label: String, referer: String, callback: LinkCallback) {
        val stream = Observable.create<List<LinkPlay>> { emitLinks(link, referer, label, it) }
        stream
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { callback.onLinks(it) },
                        { Logger.log(Exception(it)) }
                )
    }
}
