/*
 * Turns a Solidfiles embed page into a single direct download link. parseLinks fetches the page on
 * an IO thread through the lazily built Api client. It pulls the first downloadUrl value out of
 * the page text and hands a list with at most one LinkPlay to the callback on the main thread. A
 * failed request or parse is logged and yields an empty list.
 */
package xyz.pridatra.esp.anime.api.providers

import okhttp3.logging.HttpLoggingInterceptor
import unnamed.BaseUrlInterceptor
import unnamed.LinksCallback
import unnamed.Logger
import unnamed.RefererInterceptor
import retrofit2.http.Url
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import unnamed.findGroup
import io.reactivex.Observable
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import unnamed.JsonConverterFactory
import retrofit2.Call
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import retrofit2.http.GET
import retrofit2.http.Header
import unnamed.text
import io.reactivex.schedulers.Schedulers
import retrofit2.Retrofit
import xyz.pridatra.esp.anime.model.LinkPlay

object Solidfiles {

    lateinit var api: Api

    /**
     * Created once on first access under the lock, and later calls reuse the same api.
     */
    val instance: Api
        @Synchronized get() {
            if (!::api.isInitialized) {
                api = Retrofit.Builder()
                    .baseUrl("http://www.solidfiles.com")
                    .addConverterFactory(JsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(OkHttpClient.Builder()
                        .addInterceptor(BaseUrlInterceptor("http://www.solidfiles.com"))
                        .addInterceptor(RefererInterceptor("http://www.solidfiles.com"))
                        .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE })
                        .build())
                    .build()
                    .create(Api::class.java)
            }
            return api
        }

    fun parseLinks(
        linkEmbed: String,
        label: String,
        callback: LinksCallback
    ) {
        Observable.create { it: ObservableEmitter<ArrayList<LinkPlay>> ->
            val linkPlays = ArrayList<LinkPlay>()
            try {
                val link = instance.getPage(linkEmbed, linkEmbed).text().findGroup("downloadUrl\":\"(.*?)\"", 1)
                // An empty result adds nothing, leaving the list empty.
                if (link.isNotEmpty()) {
                    linkPlays.add(LinkPlay(link, label, referer = linkEmbed))
                }
            } catch (ex: Exception) {
                Logger.logError(ex)
            }
            // Also reached after a caught exception, so the callback still receives a list,
            // possibly empty.
            it.onNext(linkPlays)
            it.onComplete()
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { links: ArrayList<LinkPlay> -> callback.onLinksParsed(links) }
            ) { }
    }

    interface Api {
        @GET
        fun getPage(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>
    }
}
