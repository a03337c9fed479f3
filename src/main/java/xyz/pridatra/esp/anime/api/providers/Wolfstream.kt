/*
 * Extracts stream URLs from a page by reading the sources array in its script and turning each
 * file entry into a LinkPlay. parseLinks runs buildLinks on an io thread and passes the list to
 * the callback on the main thread, using a lazily created Retrofit service cached in this object.
 */
package xyz.pridatra.esp.anime.api.providers

import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Url
import io.reactivex.android.schedulers.AndroidSchedulers
import unnamed.BaseUrlInterceptor
import unnamed.JsonConverterFactory
import unnamed.LinkCallback
import unnamed.Logger
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import unnamed.RefererInterceptor
import io.reactivex.schedulers.Schedulers
import unnamed.bodyText
import unnamed.extractBaseUrl
import unnamed.findGroup
import xyz.pridatra.esp.anime.model.LinkPlay

object Wolfstream {

    private var api: WolfstreamApi? = null

    /**
     * Synchronized so only one service is created when several threads call at once; later calls
     * return the cached one.
     */
    @Synchronized
    fun getApi(): WolfstreamApi {
        if (api == null) {
            val client = OkHttpClient.Builder()
            client.addInterceptor(BaseUrlInterceptor("https://wolfstream.tv"))
            client.addInterceptor(RefererInterceptor("https://wolfstream.tv"))

            val logging = HttpLoggingInterceptor()
            logging.setLevel(HttpLoggingInterceptor.Level.NONE)
            client.addInterceptor(logging)

            val retrofit: Retrofit = Retrofit.Builder()
                .baseUrl("https://wolfstream.tv")
                .addConverterFactory(JsonConverterFactory.create())
                .client(client.build())
                .build()

            api = retrofit.create(WolfstreamApi::class.java)
        }
        return api!!
    }


    /**
     * Each link carries the given label, with the page's base URL as both referer and origin. No
     * quality is passed, so LinkPlay's default is used. A failure at any step is logged, and the
     * links collected up to that point are still emitted.
     */
    private fun buildLinks(link: String, label: String, emitter: ObservableEmitter<List<LinkPlay>>) {
        val links = ArrayList<LinkPlay>()
        try {
            val response = getApi().fetchPage(link).bodyText()
            // Takes from the first [ after sources: to the last ] the greedy .+ reaches, then
            // quotes the file keys so JSONArray can parse them; e.g. sources: [{file:"u"}] yields
            // [{"file":"u"}].
            val sourcesStr = response.findGroup("sources:[^\\[]+(\\[.+\\])", 1).replace("file:", "\"file\":")
            val arr = JSONArray(sourcesStr)
            val size = arr.length()
            for (i in 0 until size) {
                val obj: JSONObject = arr.getJSONObject(i)
                // Each file value is added as it stands, without fetching or expanding a playlist.
                val masterUrl: String = obj.getString("file")
                links.add(LinkPlay(link = masterUrl, label = label, referer = link.extractBaseUrl(), origin = link.extractBaseUrl()))
            }

        } catch (e: Exception) {
            Logger.log(e)
        }

        // One list, possibly empty, is emitted, then completion.
        emitter.onNext(links)
        emitter.onComplete()
    }


    interface WolfstreamApi {
        @GET("")
        fun fetchPage(@Url url: String): Call<ResponseBody>
    }

    /**
     * The Disposable is dropped, so the request cannot be cancelled; errors are wrapped and logged
     * rather than reported to the callback.
     */
    fun parseLinks(link: String, label: String, callback: LinkCallback) {
        Observable.create<List<LinkPlay>> { e -> buildLinks(link, label, e) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { callback.onLinks(it) },
                { Logger.log(Exception(it)) }
            )
    }

}
