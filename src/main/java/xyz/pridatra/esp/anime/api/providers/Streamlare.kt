/*
 * Resolves a Streamlare embed link into playable links. parseLinks loads the embed page to learn
 * the URL after redirects, then posts the video id from the embed path to that host's stream API.
 * It reads the "result" object in the reply. A "file" entry points to an HLS master playlist whose
 * variants each become one link; otherwise each key of result is a quality with its own file. All
 * requests run on an IO thread, and the list, possibly partial or empty after a logged error,
 * reaches the callback on the main thread.
 */
package xyz.pridatra.esp.anime.api.providers

import okhttp3.HttpUrl.Companion.toHttpUrl
import android.annotation.SuppressLint
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import java.util.regex.Pattern
import unnamed.BaseUrlInterceptor
import unnamed.LinksCallback
import unnamed.Logger
import unnamed.RefererInterceptor
import retrofit2.http.Url
import unnamed.extractBaseUrl
import unnamed.findGroup
import io.reactivex.Observable
import okhttp3.OkHttpClient
import retrofit2.http.POST
import okhttp3.ResponseBody
import unnamed.JsonConverterFactory
import retrofit2.Call
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import unnamed.parseQuality
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Body
import unnamed.text
import unnamed.toFormBody
import retrofit2.http.Headers
import okhttp3.RequestBody
import io.reactivex.schedulers.Schedulers
import retrofit2.Retrofit
import xyz.pridatra.esp.anime.model.LinkPlay

object Streamlare {

    lateinit var api: Api

    val instance: Api
        @Synchronized get() {
            if (!::api.isInitialized) {
                api = Retrofit.Builder()
                    .baseUrl("https://slwatch.co")
                    .addConverterFactory(JsonConverterFactory.create())
                    .client(OkHttpClient.Builder()
                        .addInterceptor(BaseUrlInterceptor("https://slwatch.co"))
                        .addInterceptor(RefererInterceptor("https://slwatch.co"))
                        .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE })
                        .build())
                    .build()
                    .create(Api::class.java)
            }
            return api
        }

    /**
     * The Disposable returned by subscribe is not stored, and this annotation silences lint's
     * check on that result.
     */
    @SuppressLint("CheckResult")
    fun parseLinks(
        originalLink: LinkPlay,
        callback: LinksCallback
    ) {
        Observable.create { it: ObservableEmitter<ArrayList<LinkPlay>> ->
            val linkPlays = ArrayList<LinkPlay>()
            try {
                val url = originalLink.link
                val label = originalLink.label
                // This request is used only for its final URL; its body is not read.
                val r = instance.pageSync(url, url).execute()
                // URL of the final request, after any redirects
                val realUrl = r.raw().request.url.toString()
                val params =
                    ("{\"id\":\"" + url.findGroup("\\/e\\/([^\\?&\\/]+)", 1) + "\"}").toFormBody()
                Logger.log("Streamlare", params.toString())
                // The endpoint, origin and referer are all taken from the redirected URL rather
                // than from the original link.
                val text = instance.postStream(
                    extractBaseUrl(realUrl) + "/api/video/stream/get",
                    params,
                    extractBaseUrl(realUrl),
                    realUrl
                ).text()
                Logger.log("Streamlare", text)
                // A reply without a result object throws here and ends with an empty list.
                val json = JSONObject(text).getJSONObject("result")
                if (json.has("file")) {
                    val linkHls = json.getString("file")
                    // Each variant of the master playlist: resolution height, then the stream URI
                    val gr = Pattern.compile("#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+)\\n(.+)")
                    val m = gr.matcher(instance.pageSync(linkHls, url).text())
                    while (m.find()) {
                        val quality = m.group(1)!!.toInt()
                        // Every variant URI is resolved against linkHls, so
                        // ".../hls/master.m3u8" plus "v720.m3u8" gives ".../hls/v720.m3u8".
                        val src = linkHls.toHttpUrl().resolve(m.group(2)!!)!!.toString()
                        linkPlays.add(LinkPlay(src, label, quality, referer = url, isDub = originalLink.isDub))
                    }
                } else {
                    // Otherwise the result maps each quality key to a source object
                    val source = json.keys()
                    while (source.hasNext()) {
                        val key = source.next()
                        val json2 = json.getJSONObject(key)
                        val quality: Int = key.parseQuality()
                        val linkPlay = LinkPlay(json2.getString("file"), label, quality, referer = url, isDub = originalLink.isDub)
                        linkPlays.add(linkPlay)
                    }
                }
            } catch (ex: Exception) {
                Logger.logError(ex)
            }
            // Also reached after a caught error, so links found before it are still delivered.
            it.onNext(linkPlays)
            it.onComplete()
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { links: ArrayList<LinkPlay> -> callback.onLinksParsed(links) }
            ) { e -> Logger.logError(Exception(e)) }
    }

    interface Api {
        @GET
        fun pageSync(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>

        @Headers(
            "x-requested-with: XMLHttpRequest",
            "accept: application/json, text/plain, */*",
            "content-type: application/json;charset=UTF-8"
        )
        @POST
        fun postStream(
            @Url url: String,
            @Body body: RequestBody,
            @Header("origin") origin: String,
            @Header("referer") referer: String
        ): Call<ResponseBody>
    }
}
