/*
 * Scrapes a player page's "sources:" array and emits one link per entry, using each entry's src
 * field. parseLinks starts loadLinks on the io scheduler and observes on the Android main thread,
 * where the list reaches the callback. The page request goes through the single Retrofit client
 * that getApi creates on first use. The captured text is parsed without an emptiness check, so a
 * page lacking the array fails in the JSONArray constructor and the failure is only logged.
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

object Clipwatching {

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
            // Captures from the opening bracket after "sources: " to the last "]" on the same
            // line, since . does not cross line breaks.
            val linkJson = findGroup(doc, """sources: (\[.+\])""", 1, "")
            val sourceObjs = JSONArray(linkJson)
            val list = ArrayList<LinkPlay>()
            for (i in 0 until sourceObjs.length()) {
                val sourceObj = sourceObjs.getJSONObject(i)
                val link = sourceObj.getString("src")
                // Each link keeps the embed page URL as referer, and no quality is passed.
                list.add(LinkPlay(link, label, referer = url))
            }
            // An array with zero entries still emits an empty list to the callback.
            emitter.onNext(list)
        } catch (e: Exception) {
            Logger.log(e)
        }
        // Reached after success or a logged exception, so the stream always completes.
        emitter.onComplete()
    }

    @Synchronized
    fun getApi(): Api {
        if (api == null) {
            val baseUrl = "https://clipwatching.com"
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
