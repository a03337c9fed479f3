/*
 * Reads a host page, takes the list of direct stream URLs from its sources array and returns them
 * as LinkPlay entries. parseLinks runs emitLinks on an IO thread and passes the list to the
 * callback on the main thread. emitLinks logs any failure and still emits the links collected up
 * to that point.
 */
package xyz.pridatra.esp.anime.api.providers

import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Url
import unnamed.BaseUrlInterceptor
import unnamed.LinkCallback
import unnamed.Logger
import unnamed.RefererInterceptor
import unnamed.findGroupDefault
import io.reactivex.Observable
import unnamed.JsonConverterFactory
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import xyz.pridatra.esp.anime.model.LinkPlay

object Videobin {
    /**
     * Created lazily and only once by getApi.
     */
    private lateinit var api: Api

    /**
     * Synchronized so that concurrent first calls cannot race on the lateinit field.
     */
    @Synchronized
    private fun getApi(): Api {
        if (!::api.isInitialized) {
            val okHttpBuilder = OkHttpClient.Builder()
            okHttpBuilder.addInterceptor(BaseUrlInterceptor("https://videobin.co"))
            okHttpBuilder.addInterceptor(RefererInterceptor("https://videobin.co"))
            val loggingInterceptor = HttpLoggingInterceptor().apply {
                level = HttpLoggingInterceptor.Level.NONE
            }
            okHttpBuilder.addInterceptor(loggingInterceptor)
            val client = okHttpBuilder.build()
            val retrofit = Retrofit.Builder()
                .baseUrl("https://videobin.co")
                .addConverterFactory(JsonConverterFactory.create())
                .client(client)
                .build()
            api = retrofit.create(Api::class.java)
        }
        return api
    }

    interface Api {
        @GET("")
        fun fetchPage(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>
    }


    /**
     * callback.onLinks gets exactly one list per call, which may be empty.
     */
    fun parseLinks(originalLink: LinkPlay, callback: LinkCallback) {
        Observable.create<List<LinkPlay>> {
            emitLinks(originalLink, it)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                callback.onLinks(it)
            }, {
                // Reached only for non-Exception Throwables or for errors raised while delivering
                // to the callback, since emitLinks catches every Exception.
                Logger.log(Exception(it))
            })
    }

    private fun emitLinks(originalLink: LinkPlay, emitter: ObservableEmitter<List<LinkPlay>>) {
        val links = mutableListOf<LinkPlay>()
        try {
            val url = originalLink.link
            val label = originalLink.label
            // A missing body makes !! throw, and the catch then emits an empty list.
            val getUrl = getApi().fetchPage(url, originalLink.referer).execute().body()!!.string()
            // The pattern skips from "sources" to the first [ and then greedily takes everything
            // up to the last ] that the match reaches. For example, sources: ["a.m3u8","b.mp4"]
            // gives two links.
            val urls = getUrl.findGroupDefault("sources[^\\[]+(\\[.+\\])", 1)
            val jsonArr = JSONArray(urls)
            for (i in 0 until jsonArr.length()) {
                // Entries are plain strings, not objects, so getString reads each URL directly.
                val link = jsonArr.getString(i)
                links.add(
                    LinkPlay(
                        link = link,
                        label = label,
                        referer = url,
                        quality = 360,
                        isDub = originalLink.isDub,
                    )
                )
            }
        } catch (e: Exception) {
            Logger.log(e)
        }
        // Emitted even after a failure, so the subscriber always receives a list.
        emitter.onNext(links)
        emitter.onComplete()
    }
}
