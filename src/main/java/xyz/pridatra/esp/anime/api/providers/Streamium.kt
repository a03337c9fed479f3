/*
 * Resolves a Streamium embed link to one direct file link. parseLinks takes the key after '#' in
 * the link and asks the host's gocdn.php endpoint for it, with the embed link as referer. It reads
 * the "file" field of the JSON answer. The work runs on an IO thread, and the resulting list,
 * empty on any failure, reaches the callback on the main thread.
 */
package xyz.pridatra.esp.anime.api.providers

import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import unnamed.BaseUrlInterceptor
import unnamed.LinksCallback
import unnamed.Logger
import unnamed.RefererInterceptor
import retrofit2.http.Url
import unnamed.extractBaseUrl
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
import io.reactivex.schedulers.Schedulers
import retrofit2.Retrofit
import xyz.pridatra.esp.anime.model.LinkPlay

object Streamium {

    lateinit var api: Api

    val instance: Api
        @Synchronized get() {
            if (!::api.isInitialized) {
                api = Retrofit.Builder()
                    .baseUrl("https://streamium.xyz")
                    .addConverterFactory(JsonConverterFactory.create())
                    .client(OkHttpClient.Builder()
                        .addInterceptor(BaseUrlInterceptor("https://streamium.xyz"))
                        .addInterceptor(RefererInterceptor("https://streamium.xyz"))
                        .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE })
                        .build())
                    .build()
                    .create(Api::class.java)
            }
            return api
        }

    fun parseLinks(
        link: String,
        label: String,
        referer: String,
        callback: LinksCallback
    ) {
        Observable.create { it: ObservableEmitter<ArrayList<LinkPlay>> ->
            val linkPlays = ArrayList<LinkPlay>()
            try {
                // The video key follows the '#' of the embed link
                val key = link.findGroup("#(.+)$", 1)
                if (key.isNotEmpty()) {
                    // The endpoint sits on the same base as the link, for example base +
                    // "/gocdn.php?v=abc".
                    val postLink = extractBaseUrl(link) + "/gocdn.php?v=" + key
                    val r = instance.getPage(postLink, link).execute()
                    // A response without a body throws here and is caught below, leaving the list
                    // empty.
                    val json = JSONObject(r.body()!!.string())
                    // The answer carries no quality, so the link is labelled 720 and no referer is
                    // set on it.
                    linkPlays.add(LinkPlay(json.getString("file"), label, 720))
                }
            } catch (ex: Exception) {
                Logger.logError(ex)
            }
            it.onNext(linkPlays)
            it.onComplete()
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { links: ArrayList<LinkPlay> -> callback.onLinksParsed(links) }
            ) { e -> Logger.logError(Exception(e)) }
    }

    interface Api {
        @GET
        fun getPage(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>
    }
}
