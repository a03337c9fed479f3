/*
 * Turns a Jkanime embed page into a playable link without blocking the main thread. parseLinks
 * wraps fetchLinks in an Observable that runs on the io scheduler and hands the result list to the
 * callback on the Android main thread. fetchLinks requests the embed URL, sending that same URL as
 * the Referer, through the Api that getApi builds once. It then pulls one quoted value out of the
 * page text and emits it as a single LinkPlay.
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
import unnamed.findGroup
import io.reactivex.Observable
import unnamed.JsonConverterFactory
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import unnamed.text
import io.reactivex.schedulers.Schedulers
import xyz.pridatra.esp.anime.model.LinkPlay

object JkanimePlayer {

    /**
     * Set only inside getApi, and read only through it.
     */
    private lateinit var api: Api

    fun parseLinks(linkEmbed: String, label: String, callback: LinkCallback) {
        // The error handler is empty, but fetchLinks catches its own exceptions, so a failed fetch
        // still reaches the callback, as an empty list.
        Observable.create<List<LinkPlay>> { emitter ->
            fetchLinks(linkEmbed, label, emitter)
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ list -> callback.onLinks(list) }, { _ -> })
    }

    private fun fetchLinks(linkEmbed: String, label: String, emitter: ObservableEmitter<List<LinkPlay>>) {
        val links = ArrayList<LinkPlay>()
        try {
            val link = getApi().fetchWithReferer(linkEmbed, linkEmbed).text()
                .findGroup("swarmId[^']+'([^']+)", 1)
            if (link.isNotEmpty()) {
                // The embed URL is kept as the link's referer.
                links += LinkPlay(link, label, referer = linkEmbed)
            }
        } catch (e: Exception) {
            Logger.log(e)
        }
        // This runs after both success and a caught failure, so the subscriber always gets one
        // list, which may be empty.
        emitter.onNext(links)
        emitter.onComplete()
    }

    private interface Api {

        @GET
        fun fetchWithReferer(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>
    }

    @Synchronized
    private fun getApi(): Api {
        // @Synchronized stops two io threads from each building a client on first use.
        if (this::api.isInitialized.not()) {
            val builder = OkHttpClient.Builder()
            builder.addInterceptor(BaseUrlInterceptor("https://jkanime.net"))
            builder.addInterceptor(RefererInterceptor("https://jkanime.net"))
            val logging = HttpLoggingInterceptor()
            // With level NONE, this interceptor logs nothing.
            logging.level = HttpLoggingInterceptor.Level.NONE
            builder.addInterceptor(logging)
            val retrofit = Retrofit.Builder()
                .baseUrl("https://jkanime.net")
                .addConverterFactory(JsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(builder.build())
                .build()
            api = retrofit.create(Api::class.java)
        }
        return api
    }
}
