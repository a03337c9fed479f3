/*
 * Scrapes a video page for the `sources:` array in its script text and turns each entry into a
 * `LinkPlay`. `parseLinks` wraps `fetchSources` in an Observable that does the network work on the
 * io scheduler and hands the list to the callback on the main thread. `getApi` lazily builds one
 * Retrofit client that all calls share. Any failure is only logged, and the stream still
 * completes, so the callback gets nothing.
 */
package xyz.pridatra.esp.anime.api.providers

import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import unnamed.BaseUrlInterceptor
import unnamed.LinksCallback
import unnamed.Logger
import unnamed.RefererInterceptor
import retrofit2.http.Url
import unnamed.findGroup
import unnamed.parseQuality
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

object Supervideo {
    private var cachedApi: Api? = null

    fun fetchSources(link: String, label: String, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            // `execute()` blocks, which is fine here only because the caller subscribes on the io
            // scheduler. `!!` throws on a null body, and the catch below logs it.
            val response = getApi().getPage(link).execute().body()!!
            val html = response.string()
            // The group runs from `[` to the first `]` with no `[` in between. For example,
            // `sources:[{file:"a.mp4",label:"720p"}]` becomes `[{"file":"a.mp4","label":"720p"}]`.
            // Only these two keys get quoted, so any other bare key makes `JSONArray` throw.
            val jsSources = findGroup(html, "sources:(\\[[^\\[]+\\])", 1)
                .replace("file:", "\"file\":")
                .replace("label:", "\"label\":")
            val jsonArray = JSONArray(jsSources)
            emitter.onNext((0 until jsonArray.length()).map { i ->
                val source = jsonArray.getJSONObject(i)
                // A missing label passes `optString`'s default to `parseQuality`. The page link
                // itself becomes the referer for playback.
                LinkPlay(source.getString("file"), label, source.optString("label").parseQuality(), referer = link)
            })
        } catch (e: Exception) {
            Logger.error(e)
        }
        // This sits outside the try, so the stream ends on both paths. After a failure, `onNext`
        // was never called.
        emitter.onComplete()
    }

    @Synchronized
    fun getApi(): Api {
        // The check and the creation share the object's lock, so concurrent first callers get one
        // instance.
        if (cachedApi == null) {
            val builder = OkHttpClient.Builder()
            builder.addInterceptor(BaseUrlInterceptor("https://supervideo.tv"))
            builder.addInterceptor(RefererInterceptor("https://supervideo.tv"))
            val logging = HttpLoggingInterceptor()
            // The interceptor stays in the chain but records nothing at this level.
            logging.level = HttpLoggingInterceptor.Level.NONE
            builder.addInterceptor(logging)
            cachedApi = Retrofit.Builder()
                .baseUrl("https://supervideo.tv")
                .addConverterFactory(JsonConverterFactory.create())
                .client(builder.build())
                .build()
                .create(Api::class.java)
        }
        return cachedApi!!
    }

    fun parseLinks(link: String, label: String, callback: LinksCallback) {
        // The fetch runs on the io scheduler and the result is delivered on the main thread.
        Observable.create<List<LinkPlay>> { fetchSources(link, label, it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { sources: List<LinkPlay> -> callback.onLinks(sources) },
                { error: Throwable -> Logger.error(Exception(error)) }
            )
    }

    interface Api {
        @GET
        fun getPage(@Url link: String): Call<ResponseBody>
    }

}
