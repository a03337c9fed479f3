/*
 * Scrapes a player page for its source array and turns each entry's file URL into a playable link.
 * parseLinks runs loadLinks on the io scheduler and delivers the result on the Android main
 * thread. loadLinks fetches the page through the Retrofit client that getApi builds, extracts the
 * array with a regex, quotes its keys and emits one list. Failures are logged inside loadLinks, so
 * the callback is simply not called when nothing is found.
 */
package xyz.pridatra.esp.anime.api.providers

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Url
import unnamed.BaseUrlInterceptor
import unnamed.JsonConverterFactory
import unnamed.LinkCallback
import unnamed.Logger
import unnamed.RefererInterceptor
import unnamed.findGroup
import xyz.pridatra.esp.anime.model.LinkPlay

object Anishin {

    /**
     * Built on first use by getApi and reused for every later call.
     */
    private var api: Api? = null

    interface Api {

        @GET
        fun fetchPage(@Url url: String): Call<ResponseBody>
    }

    private fun loadLinks(originalLink: LinkPlay, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            val url = originalLink.link
            val label = originalLink.label
            val doc = getApi().fetchPage(url).execute().body()!!.string()
            // Captures from the first "source" through the last "]" on that line. For example,
            // sources: [{file:"a.mp4",type:"video/mp4"}] becomes
            // [{"file":"a.mp4","type":"video/mp4"}] after the replacements below.
            var links = findGroup(doc, """source[^\[\{]+(\[.+\])""", 1, "")
            // quote the bare keys so the array parses as JSON
            links = links
                .replace("file:", "\"file\":")
                .replace("type:", "\"type\":")
            // An empty capture emits nothing, yet onComplete below still runs.
            if (links.isNotEmpty()) {
                val jsonArray = JSONArray(links)
                val list = ArrayList<LinkPlay>()
                for (i in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.getJSONObject(i)
                    val link = jsonObject.getString("file")
                    // The page URL is stored as each link's referer, and no quality is passed.
                    list.add(LinkPlay(link, label, referer = url))
                }
                emitter.onNext(list)
            }
        } catch (e: Exception) {
            Logger.log(e)
        }
        // Called after both success and a logged failure, so the stream always ends with at most
        // one list.
        emitter.onComplete()
    }

    @Synchronized
    fun getApi(): Api {
        if (api == null) {
            val baseUrl = "https://anishin.xyz"
            val base = OkHttpClient.Builder()
                .apply {
                    addInterceptor(BaseUrlInterceptor(baseUrl))
                    addInterceptor(RefererInterceptor(baseUrl))
                    val logger = HttpLoggingInterceptor()
                    logger.level = HttpLoggingInterceptor.Level.NONE
                    addInterceptor(logger)
                }
            val client = base.build()
            val adapter = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(JsonConverterFactory.create())
                .client(client)
                .build()
            api = adapter.create(Api::class.java)
        }
        return api!!
    }

    fun parseLinks(originalLink: LinkPlay, callback: LinkCallback) {
        Observable.create<List<LinkPlay>> { emitter ->
            loadLinks(originalLink, emitter)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ list ->
                callback.onResult(list)
            }, { e ->
                Logger.log(Exception(e))
            })
    }
}
