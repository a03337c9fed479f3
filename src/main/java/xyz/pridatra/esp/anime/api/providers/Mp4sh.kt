/*
 * Exchanges an mp4.sh embed page for a direct video link using two requests. fetchLinks reads a
 * token from the embed page's video div. It posts that token to /v/{id}, with the id taken from
 * the embed URL, and wraps the returned data string in a LinkPlay. parseLinks runs this on the IO
 * scheduler and delivers the list to the callback on the main thread. A caught exception emits no
 * list at all, so the callback is skipped and the stream only completes.
 */
package xyz.pridatra.esp.anime.api.providers

import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import io.reactivex.android.schedulers.AndroidSchedulers
import unnamed.BaseUrlInterceptor
import retrofit2.Call
import io.reactivex.Emitter
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import okhttp3.ResponseBody
import unnamed.JsonConverterFactory
import org.jsoup.Jsoup
import unnamed.LinkCallback
import unnamed.Logger
import io.reactivex.Observable
import okhttp3.OkHttpClient
import retrofit2.http.POST
import retrofit2.http.Path
import unnamed.RefererInterceptor
import retrofit2.Retrofit
import io.reactivex.schedulers.Schedulers
import retrofit2.http.Url
import unnamed.findGroup
import xyz.pridatra.esp.anime.model.LinkPlay

object Mp4sh {

    private var api : Mp4shApi? = null

    interface Mp4shApi {

        @GET
        fun fetchEmbedPage(@Url url: String, @Header("Referer") referrer: String) : Call<ResponseBody>

        @FormUrlEncoded
        @POST("/v/{id}")
        fun fetchVideo(@Path("id") id: String, @Field("token") token: String, @Header("Referer") referrer: String) : Call<ResponseBody>
    }

    @Synchronized
    fun getApi() : Mp4shApi{
        if (api != null) return api!!

        val builder = OkHttpClient.Builder()
        builder.addInterceptor(BaseUrlInterceptor("https://mp4.sh"))
        builder.addInterceptor(RefererInterceptor("https://mp4.sh"))
        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.NONE
        builder.addInterceptor(logging)
        val retrofit = Retrofit.Builder().baseUrl("https://mp4.sh")
            .addConverterFactory(JsonConverterFactory.create())
            .client(builder.build())
            .build()

        api = retrofit.create(Mp4shApi::class.java)
        return api!!
    }

    private fun fetchLinks(linkEmbed: String, referrer: String, label: String, emitter: Emitter<List<LinkPlay>>) {
        try {
            val embedPage = getApi().fetchEmbedPage(linkEmbed, referrer).execute().body()!!
            // Jsoup's attr returns an empty string when the div or attribute is missing, and the
            // post is still sent with that empty token.
            val token = Jsoup.parse(embedPage.string()).select("div#video").attr("data-token")
            // Everything after embed/ becomes the id, so a URL ending in embed/abc123 gives
            // abc123.
            val id = linkEmbed.findGroup("embed\\/(.+)", 1)
            val links = arrayListOf<LinkPlay>()
            // getString throws when the response has no data field, which skips the emission.
            val jsonData = JSONObject(getApi().fetchVideo(id, token, linkEmbed).execute().body()!!.string()).getString("data")
            if (jsonData.isNotEmpty()) {
                // Only the link and label are passed, with no quality, referer or dub flag.
                links.add(LinkPlay(jsonData, label))
            }
            emitter.onNext(links)
        } catch (e : java.lang.Exception) {
            Logger.e(e)
        }
        // Completes in every case, so the stream ends even when nothing was emitted.
        emitter.onComplete()
    }

    /**
     * fetchLinks takes the referer before the label, the reverse of this method's parameter order.
     */
    fun parseLinks(linkEmbed: String, label: String, referer: String, callback: LinkCallback) {
        val observable  = Observable.create<List<LinkPlay>> {
            emitter -> fetchLinks(linkEmbed, referer, label, emitter)
        }
        observable.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe ({
                callback.onResult(it)
            },{
                // Errors are ignored
            })
    }
}
