/*
 * Turns a JW Player page into one stream link, following the same Observable, io-thread and
 * main-thread callback flow as the other providers. fetchLinks fetches the page, sending its own
 * URL as the Referer, and parses the HTML with Jsoup. It reads the content attribute of the
 * twitter:player:stream meta tag and emits it as a 720-quality LinkPlay. Any failure is logged and
 * produces an empty list instead of an error signal.
 */
package xyz.pridatra.esp.anime.api.providers

import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Url
import unnamed.BaseUrlInterceptor
import unnamed.LinkCallback
import unnamed.Logger
import unnamed.RefererInterceptor
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import io.reactivex.Observable
import unnamed.JsonConverterFactory
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import org.jsoup.Jsoup
import io.reactivex.schedulers.Schedulers
import xyz.pridatra.esp.anime.model.LinkPlay

object Jwplayer {

    private lateinit var api: Api

    fun parseLinks(linkEmbed: String, label: String, callback: LinkCallback) {
        Observable.create<List<LinkPlay>> { emitter ->
            fetchLinks(linkEmbed, label, emitter)
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ list -> callback.onLinks(list) }, { _ -> })
    }

    private fun fetchLinks(linkEmbed: String, label: String, emitter: ObservableEmitter<List<LinkPlay>>) {
        val links = ArrayList<LinkPlay>()
        try {
            // Retrofit returns a null body for an unsuccessful response. The !! turns that into an
            // exception, which the catch below logs.
            val body = getApi().fetchWithReferer(linkEmbed, linkEmbed).execute().body()!!
            val link = body
                .string()
                .let { Jsoup.parse(it) }
                .selectFirst("meta[name=twitter:player:stream]")!!
                .attr("content")
            if (link.isNotEmpty()) {
                // The quality is fixed at 720, and unlike JkanimePlayer no referer is attached.
                links += LinkPlay(link, label, 720)
            }
        } catch (e: Exception) {
            Logger.log(e)
        }
        // This always follows the try, so one list and a completion are emitted on every path that
        // ends in a caught Exception.
        emitter.onNext(links)
        emitter.onComplete()
    }

    private interface Api {

        @GET
        fun fetchWithReferer(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>
    }

    @Synchronized
    private fun getApi(): Api {
        // The lazy check runs under @Synchronized, so only one Api instance is created.
        if (this::api.isInitialized.not()) {
            val builder = OkHttpClient.Builder()
            builder.addInterceptor(BaseUrlInterceptor("https://cdn.jwplayer.com", false))
            builder.addInterceptor(RefererInterceptor("https://cdn.jwplayer.com"))
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.NONE
            builder.addInterceptor(logging)
            val retrofit = Retrofit.Builder()
                .baseUrl("https://cdn.jwplayer.com")
                .addConverterFactory(JsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(builder.build())
                .build()
            api = retrofit.create(Api::class.java)
        }
        return api
    }
}
