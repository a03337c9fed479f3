/*
 * Fetches the stream sources behind a gogo-stream embed link. parseLinks runs fetchSources on an
 * IO thread. fetchSources rebuilds the embed's query string into an ajax.php request and sends it
 * through the lazily created Api, with the embed link as Referer. Each non-empty file in the JSON
 * source array becomes a LinkPlay. The list reaches the callback on the main thread, and any
 * failure produces an empty list.
 */
package xyz.pridatra.esp.anime.api.providers

import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import io.reactivex.schedulers.Schedulers
import unnamed.BaseUrlInterceptor
import retrofit2.Call
import retrofit2.http.Url
import io.reactivex.Emitter
import retrofit2.http.Header
import okhttp3.ResponseBody
import retrofit2.http.GET
import unnamed.JsonConverterFactory
import unnamed.LinksCallback
import unnamed.Logger
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Observable
import okhttp3.OkHttpClient
import unnamed.RefererInterceptor
import retrofit2.Retrofit
import unnamed.extractBaseUrl
import unnamed.findGroup
import xyz.pridatra.esp.anime.model.LinkPlay

object Gogostream {
    private var api: Api? = null

    /**
     * The argument order differs between the two methods: fetchSources takes referer before label.
     */
    fun parseLinks(linkEmbed: String, label: String, referer: String, callback: LinksCallback) {
        Observable
            .create<List<LinkPlay?>?> {
                fetchSources(linkEmbed, referer, label, it)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    callback.onResult(it.filterNotNull())
                },
                {
                    // Errors are ignored
                }
            )
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    fun fetchSources(linkEmbed: String, referer: String, label: String, emitter: Emitter<List<LinkPlay?>?>) {
        try {
            val baseUrl = extractBaseUrl(linkEmbed)
            val urlParams = findGroup(linkEmbed, "\\?(.+)", 1)
            val url = "$baseUrl/ajax.php?$urlParams&refer=$referer"
            // A null body throws at !!, and the catch turns that into an empty list.
            val body = getApi().fetchPage(url, linkEmbed).execute().body()!!
            val json = JSONObject(body.string())
            val arr = json.getJSONArray("source")
            val list: MutableList<LinkPlay> = ArrayList()
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val file = obj.getString("file")
                if (file.isNotEmpty()) {
                    // No resolution is read from the response, so every link gets quality 720, and
                    // entries with an empty file are skipped.
                    list.add(
                        LinkPlay(
                            file,
                            label,
                            720,
                            referer = linkEmbed
                        )
                    )
                }
            }
            emitter.onNext(list)
            emitter.onComplete()
        } catch (e: Exception) {
            Logger.logError(e)
            // A network or JSON failure still emits a list, so the callback fires with no links.
            emitter.onNext(emptyList())
        }
        emitter.onComplete()
    }

    /**
     * Synchronized lazy initialisation: one Api instance is built and shared by all calls.
     */
    @Synchronized
    fun getApi(): Api {
        if (api == null) {
            val client = OkHttpClient.Builder()
            client.addInterceptor(BaseUrlInterceptor("https://gogo-stream.com"))
            client.addInterceptor(RefererInterceptor("https://gogo-stream.com"))
            /** LOG LEVEL*/
            val loggingInterceptor = HttpLoggingInterceptor()
            loggingInterceptor.level = HttpLoggingInterceptor.Level.NONE
            client.addInterceptor(loggingInterceptor)
            /** LOG LEVEL*/
            api = Retrofit.Builder()
                .baseUrl("https://gogo-stream.com")
                .addConverterFactory(JsonConverterFactory.create())
                .client(client.build())
                .build()
                .create(Api::class.java)
        }
        return api!!
    }

    interface Api {
        @GET
        fun fetchPage(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>
    }
}
