/*
 * Resolves an embed URL into stream files by calling a JSON endpoint with the embed's id.
 * parseLinks runs loadLinks on the io scheduler and observes on the Android main thread. loadLinks
 * extracts the id, requests /stream/{id} through the Retrofit client that getApi builds once, and
 * emits one list built from data.sources. Errors inside loadLinks are logged and swallowed, and
 * the subscriber's error handler ignores anything else, so a failure never reaches the callback.
 */
package xyz.pridatra.esp.anime.api.providers

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import unnamed.BaseUrlInterceptor
import unnamed.JsonConverterFactory
import unnamed.LinkCallback
import unnamed.Logger
import unnamed.RefererInterceptor
import unnamed.findGroup
import xyz.pridatra.esp.anime.model.LinkPlay

object Cloud9 {

    private var api: Api? = null

    interface Api {

        /**
         * cp=0 is fixed in the path, and Origin defaults to the cloud9.to site, so callers pass
         * only the id.
         */
        @GET("/stream/{id}?cp=0")
        fun pageSync(
            @Path("id") id: String?,
            @Header("Origin") origin: String? = "https://cloud9.to"
        ): Call<JSONObject>
    }

    private fun loadLinks(linkEmbed: String, label: String, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            // Takes the segment after "embed/" up to the next / or ?. For example,
            // .../embed/abc12?x=1 gives abc12.
            val id = findGroup(linkEmbed, """embed\/([^\/?]+)""", 1)
            val doc = getApi().pageSync(id).execute().body()!!
            val data = doc.getJSONObject("data")
            val sources = data.getJSONArray("sources")
            val list = ArrayList<LinkPlay>()
            // For an empty array the range is 0..-1, so the loop does not run and an empty list is
            // emitted.
            for (i in 0..sources.length() - 1) {
                val info = sources.getJSONObject(i)
                val url = info.getString("file")
                // The height value is stored as the link's quality, for example 720 for a
                // 720-pixel stream.
                val quality = info.getInt("height")
                list.add(LinkPlay(url, label, quality, referer = linkEmbed))
            }
            emitter.onNext(list)
        } catch (e: Exception) {
            Logger.log(e)
        }
        // Completes even after a logged failure, ending the stream with zero or one list.
        emitter.onComplete()
    }

    @Synchronized
    fun getApi(): Api {
        if (api == null) {
            val baseUrl = "https://api.cloud9.to"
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
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(client)
                .build()
            api = adapter.create(Api::class.java)
        }
        return api!!
    }

    fun parseLinks(linkEmbed: String, label: String, callback: LinkCallback) {
        Observable.create<List<LinkPlay>> { emitter ->
            loadLinks(linkEmbed, label, emitter)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ list ->
                callback.onResult(list)
            }, { _ ->
                // errors are ignored
            })
    }
}
