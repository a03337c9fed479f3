/*
 * Scrapes a page for the array that follows `sources` and emits each non-empty string in it as a
 * `LinkPlay` with a fixed referer and an open byte range. `parseLinks` runs `fetchSources` on the
 * io scheduler and delivers the list to the callback on the main thread. `getApi` lazily builds
 * one shared Retrofit client. Unlike the other providers, this one always emits a list, which is
 * empty or partial when fetching or parsing fails.
 */
package xyz.pridatra.esp.anime.api.providers

import android.annotation.SuppressLint
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import unnamed.BaseUrlInterceptor
import unnamed.LinksCallback
import unnamed.Logger
import unnamed.RefererInterceptor
import unnamed.ResponseText
import retrofit2.http.Url
import unnamed.findGroup
import io.reactivex.Observable
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import unnamed.JsonConverterFactory
import retrofit2.Call
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import retrofit2.http.GET
import io.reactivex.schedulers.Schedulers
import retrofit2.Retrofit
import xyz.pridatra.esp.anime.model.LinkPlay

object Uqload {

    /**
     * Created once under `getApi`'s lock and reused by every fetch.
     */
    private var cachedApi: Api? = null

    interface Api {
        @GET
        fun getPage(@Url link: String): Call<ResponseBody>
    }

    @Synchronized
    fun getApi(): Api {
        if (cachedApi == null) {
            val builder = OkHttpClient.Builder()
            builder.addInterceptor(BaseUrlInterceptor("https://uqload.com", false))
            builder.addInterceptor(RefererInterceptor("https://uqload.com"))

            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.NONE
            builder.addInterceptor(logging)
            cachedApi = Retrofit.Builder()
                .baseUrl("https://uqload.com")
                .addConverterFactory(JsonConverterFactory.create())
                .client(builder.build())
                .build()
                .create(Api::class.java)
        }
        return cachedApi!!
    }

    /**
     * The `Disposable` from `subscribe` is not kept, so lint's unused-result check is silenced.
     */
    @SuppressLint("CheckResult")
    fun parseLinks(link: String, label: String, callback: LinksCallback) {
        Observable.create<List<LinkPlay>> { fetchSources(link, label, it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { sources: List<LinkPlay> -> callback.onLinks(sources) },
                { error: Throwable -> Logger.error(Exception(error)) }
            )
    }

    fun fetchSources(link: String, label: String, emitter: ObservableEmitter<List<LinkPlay>>) {
        val list = arrayListOf<LinkPlay>()

        try {
            val body = ResponseText.read(getApi().getPage(link))
            // `[^\[]+` skips to the first `[`, and the greedy `.+` runs to the last `]` on that
            // line. For example, `sources: ["a.mp4", ""]` gives `["a.mp4", ""]`.
            val jsResources = findGroup(body, "sources[^\\[]+(\\[.+\\])", 1)
            val jsonArray = JSONArray(jsResources)
            val total = jsonArray.length()
            for (i in 0 until total) {
                val download = jsonArray.getString(i)
                // Blank entries, like the second one in the example above, are dropped.
                if (download.isNotEmpty()) {
                    list.add(
                        LinkPlay(
                            link = download,
                            label = label,
                            referer = "https://uqload.com",
                            range = "bytes=0-"
                        )
                    )
                }
            }
        } catch (e: Exception) {
            Logger.error(e)
        }
        // Emitted after the try, so links added before an exception still reach the callback.
        emitter.onNext(list)
        emitter.onComplete()

    }
}
