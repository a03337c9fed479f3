/*
 * Extracts a single playable file URL from a Yourupload page and hands it to a LinkCallback.
 * parseLinks wraps emitLinks in an Observable that runs on the io scheduler and delivers on the
 * Android main thread. emitLinks fetches the page through the lazily built Api, takes the URL that
 * follows "file: '" in the HTML, and emits at most one one-element list before completing. Cookies
 * held in CookieStore for the host travel with the link.
 */
package xyz.pridatra.esp.anime.api.providers

import android.util.Log
import okhttp3.logging.HttpLoggingInterceptor
import unnamed.BaseUrlInterceptor
import unnamed.CookieStore
import unnamed.Logger
import unnamed.RefererInterceptor
import retrofit2.http.Url
import unnamed.findMatch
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
import unnamed.LinkCallback
import xyz.pridatra.esp.anime.model.LinkPlay

object Yourupload {

    val TAG = "Yourupload_T"

    interface Api {

        @GET
        fun fetchPage(@Url url: String): Call<ResponseBody>
    }

    private lateinit var api: Api

    /**
     * Synchronized so concurrent first calls build only one client; after that the isInitialized
     * check makes every call return the same instance.
     */
    @Synchronized
    fun getApi(): Api {
        if (!this::api.isInitialized) {
            val builder = OkHttpClient.Builder()
            builder.addInterceptor(BaseUrlInterceptor("http://www.yourupload.com"))
            builder.addInterceptor(RefererInterceptor("http://www.yourupload.com"))
            val loggingInterceptor = HttpLoggingInterceptor()
            // The interceptor sits in the chain, but at level NONE it logs nothing.
            loggingInterceptor.level = HttpLoggingInterceptor.Level.NONE
            builder.addInterceptor(loggingInterceptor)
            api = Retrofit.Builder()
                    .baseUrl("http://www.yourupload.com")
                    .addConverterFactory(JsonConverterFactory.create())
                    .client(builder.build())
                    .build()
                    .create(Api::class.java)
        }
        return api
    }

    fun emitLinks(link: String, label: String, quality: Int, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            val response = getApi().fetchPage(link).execute()
            val body = response.body()!!.string()
            val file = findMatch(body, "(?<=file: ')(https?[^']+)")
            Log.d(TAG, "parseLinks: file $file")
            // An empty match emits nothing, so the stream only completes and the callback is never
            // called.
            if (file.isNotEmpty()) {
                val cookies = CookieStore.getCookies("http://www.yourupload.com")
                // The page URL becomes the referer, and the range bytes=0- asks for the whole file
                // from its first byte.
                emitter.onNext(listOf(LinkPlay(
                        link = file,
                        label = label,
                        quality = quality,
                        cookie = cookies,
                        referer = link,
                        range = "bytes=0-"
                )))
            }
        } catch (e: Exception) {
            // Any failure, including a missing body hitting the !! above, is logged here so that
            // onComplete below still runs.
            Logger.logError(e)
        }
        emitter.onComplete()
    }

    fun parseLinks(link: String, label: String, quality: Int, callback: LinkCallback) {
        Log.d(TAG, "parseLinks: link $link")
        Log.d(TAG, "parseLinks: label $label")
        Observable.create<List<LinkPlay>> { emitter ->
            emitLinks(link, label, quality, emitter)
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ callback.onLinks(it) }, { Logger.logError(Exception(it)) })

    }
}
