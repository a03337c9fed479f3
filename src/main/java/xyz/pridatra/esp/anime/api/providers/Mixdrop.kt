/*
 * Resolves an embed page into one playable video link for a LinkCallback. parseLinks wraps
 * fetchLink in an Observable that runs the blocking fetch on the io scheduler, delays emissions by
 * a second and delivers them on the Android main thread. fetchLink downloads the page through the
 * cached MixdropApi from getApi, takes the eval( line, unpacks it and reads the wurl value.
 */
package xyz.pridatra.esp.anime.api.providers

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Call
import retrofit2.Retrofit

import unnamed.BaseUrlInterceptor
import unnamed.LinkCallback
import unnamed.Logger
import unnamed.RefererInterceptor
import unnamed.Unpacker
import retrofit2.http.Url
import unnamed.findGroup
import unnamed.findMatch
import io.reactivex.Observable
import unnamed.JsonConverterFactory
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import retrofit2.http.GET
import io.reactivex.schedulers.Schedulers

import xyz.pridatra.esp.anime.model.LinkPlay

object Mixdrop {
    interface MixdropApi {
        @GET
        fun fetchPage(@Url url: String): Call<ResponseBody>
    }

    /**
     * Null until the first getApi call builds the client; every later call returns that same
     * instance.
     */
    private var api: MixdropApi? = null

    private fun fetchLink(linkEmbed: String, label: String, isDub: Boolean, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            val body = getApi().fetchPage(linkEmbed).execute().body()
            // A null body makes the !! throw; the catch below logs it and nothing is emitted.
            val dom = body!!.string().findMatch("eval\\(.+")
            if (dom.length > 0) {
                val d = Unpacker(dom).unpack()
                if (d.length > 0) {
                    val link = d.findGroup("wurl=\\\"([^\\\"]+)", 1, "")
                    // protocol-relative links get an explicit scheme
                    val vidUrl = if (link.startsWith("//")) "https:$link" else link
                    if (vidUrl.length > 0) {
                        emitter.onNext(listOf(LinkPlay(link = vidUrl, label = label, referer = linkEmbed, isDub = isDub)))
                    }
                }
            }
        } catch (e: Exception) {
            Logger.error(e)
        }
        // Completion fires on every path, so the subscriber sees at most one list, or none when no
        // link was found.
        emitter.onComplete()

    }

    /**
     * Synchronized so concurrent io-thread callers cannot each build a client; the logging level
     * NONE leaves that interceptor silent.
     */
    @Synchronized
    fun getApi(): MixdropApi {
        val apiRef = api
        if (apiRef != null) {
            return apiRef
        }
        val clientBuilder = OkHttpClient.Builder()
        clientBuilder.addInterceptor(BaseUrlInterceptor("https://mixdrop.co"))
        clientBuilder.addInterceptor(RefererInterceptor("https://mixdrop.co"))
        val interceptor = HttpLoggingInterceptor()
        interceptor.level = HttpLoggingInterceptor.Level.NONE
        clientBuilder.addInterceptor(interceptor)
        val retrofitBuilder = Retrofit.Builder()
        retrofitBuilder.baseUrl("https://mixdrop.co")
        retrofitBuilder.addConverterFactory(JsonConverterFactory.create())
        retrofitBuilder.client(clientBuilder.build())
        val mixdropApi = retrofitBuilder.build().create(MixdropApi::class.java)
        api = mixdropApi
        return mixdropApi
    }

    fun parseLinks(linkEmbed: String, label: String, isDub: Boolean, callback: LinkCallback) {

        // fetchLink catches its own Exceptions, so the error handler sees only other Throwables;
        // when nothing is emitted, callback.onLinks is never called.
        Observable.create<List<LinkPlay>> { fetchLink(linkEmbed, label, isDub, it) }.delay(1000, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ callback.onLinks(it) }, { Logger.error(Exception(it)) })
    }

}
