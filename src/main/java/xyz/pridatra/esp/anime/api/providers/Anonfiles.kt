/*
 * Reads a file page, takes the href of its download-url anchor and emits it as a single link with
 * a quality taken from the URL. parseLinks runs loadLinks on the io scheduler and hands the result
 * to the callback on the Android main thread. getApi builds the Retrofit client once, under a
 * lock, and reuses it. Any exception, including a missing anchor, is logged and ends the stream
 * without an item, so the callback is not called.
 */
package xyz.pridatra.esp.anime.api.providers

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import org.jsoup.Jsoup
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

@Suppress("ReplaceNotNullAssertionWithElvisReturn")
object Anonfiles {

    private var api: Api? = null

    interface Api {

        @GET
        fun fetchPage(@Url url: String): Call<ResponseBody>
    }

    private fun loadLinks(link: String, label: String, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            val doc = getApi().fetchPage(link).execute().body()!!.string()
            // selectFirst yields null when the anchor is absent; the !! then throws, and the catch
            // logs it.
            val url = Jsoup.parse(doc).selectFirst("a#download-url")!!.attr("href")
            if (url.isNotEmpty()) {
                // Takes the digits before a "p", so a URL containing _720p gives 720. toInt throws
                // on non-numeric text, which the catch logs, and no link is emitted.
                val qg = findGroup(url, """(\d+)p""", 1, "480")
                val quality = qg.toInt()
                val l = LinkPlay(
                    link = url,
                    label = label,
                    quality = quality
                )
                emitter.onNext(listOf(l))
            }
        } catch (e: Exception) {
            Logger.log(e)
        }
        emitter.onComplete()
    }

    @Synchronized
    fun getApi(): Api {
        if (api == null) {
            val baseUrl = "https://anonfiles.com"
            val base = OkHttpClient.Builder()
                .apply {
                    addInterceptor(BaseUrlInterceptor(baseUrl))
                    addInterceptor(RefererInterceptor(baseUrl))
                    val logger = HttpLoggingInterceptor()
                    // The logging interceptor is attached at level NONE, so it records nothing.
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

    fun parseLinks(link: String, label: String, callback: LinkCallback) {
        Observable.create<List<LinkPlay>> { emitter ->
            loadLinks(link, label, emitter)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ list ->
                callback.onResult(list)
            }, { e ->
                Logger.log(Exception(e))
            })
    }
}
