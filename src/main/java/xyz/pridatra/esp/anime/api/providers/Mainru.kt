/*
 * Resolves a my.mail.ru video page into DASH links in two requests. fetchLinks first fetches the
 * page and parses a JSON object from its text to get metadataUrl. It then requests that metadata,
 * sending the page as the Referer, and turns each entry of its videos array into a LinkPlay. Each
 * LinkPlay carries the page as referer, the site origin and the cookies stored for the site.
 * parseLinks runs this on the io scheduler and delivers the list on the main thread, and getApi
 * builds the Retrofit client once.
 */
package xyz.pridatra.esp.anime.api.providers

import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Url
import unnamed.BaseUrlInterceptor
import unnamed.CookieStore
import unnamed.LinkCallback
import unnamed.Logger
import unnamed.RefererInterceptor
import unnamed.extractBaseUrl
import unnamed.findGroup
import unnamed.findMatch
import io.reactivex.Observable
import unnamed.JsonConverterFactory
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import unnamed.parseQuality
import io.reactivex.schedulers.Schedulers
import xyz.pridatra.esp.anime.model.LinkPlay

object Mainru {

    private lateinit var api: Api

    fun parseLinks(link: String, label: String, referer: String, callback: LinkCallback) {
        Observable.create<List<LinkPlay>> { emitter ->
            fetchLinks(link, label, emitter)
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ list -> callback.onLinks(list) }, { e -> Logger.log(Exception(e)) })
    }

    private fun fetchLinks(link: String, label: String, emitter: ObservableEmitter<List<LinkPlay>>) {
        val links = ArrayList<LinkPlay>()
        try {
            val page = getApi().fetchPage(link).execute().body()!!
            val json = page
                .string()
                .findGroup("video[^\\{\\-\\/,]+(\\{.+\\})", 1)
            // getString throws if the key is absent. The catch then leaves the list empty.
            val metadataUrl = JSONObject(json).getString("metadataUrl")
            if (metadataUrl.isNotEmpty()) {
                val metadataUrlParse = link
                    .extractBaseUrl() + metadataUrl + "?xemail=&ajax_call=1&func_name=&mna=&mnb=&ext=1&_=" + System.currentTimeMillis()
                val page2 = getApi().fetchWithReferer(metadataUrlParse, link).execute().body()!!
                val json2 = page2.string()
                val videos = JSONObject(json2).getJSONArray("videos")
                // If an entry fails partway through, the exception leaves the loop. The links
                // already added are still emitted below.
                for (pos in 0 until videos.length()) {
                    val video = videos.getJSONObject(pos)
                    var url = video.getString("url")
                    if (url.startsWith("//")) {
                        url = "https:$url"
                    }
                    val quality = video.getString("key")
                    links += LinkPlay(
                        url,
                        label,
                        parseQuality(quality, 720),
                        referer = link.findMatch("[^#]+"),
                        origin = "https://my.mail.ru",
                        cookie = CookieStore.getCookies("https://my.mail.ru"),
                        type = "dash"
                    )
                }
            }
        } catch (e: Exception) {
            Logger.log(e)
        }
        // The list reaches the subscriber whether the two requests succeeded or not.
        emitter.onNext(links)
        emitter.onComplete()
    }

    private interface Api {

        @GET
        fun fetchWithReferer(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>

        @GET
        fun fetchPage(@Url url: String): Call<ResponseBody>
    }

    @Synchronized
    private fun getApi(): Api {
        // @Synchronized makes this check and the assignment happen once, even when io threads race
        // on first use.
        if (this::api.isInitialized.not()) {
            val builder = OkHttpClient.Builder()
            builder.addInterceptor(BaseUrlInterceptor("https://my.mail.ru"))
            builder.addInterceptor(RefererInterceptor("https://my.mail.ru"))
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.NONE
            builder.addInterceptor(logging)
            val retrofit = Retrofit.Builder()
                .baseUrl("https://my.mail.ru")
                .addConverterFactory(JsonConverterFactory.create())
                .client(builder.build())
                .build()
            api = retrofit.create(Api::class.java)
        }
        return api
    }
}
