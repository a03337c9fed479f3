/*
 * Turns an SfastWish embed link into HLS stream links, one per resolution. parseLinks runs on an
 * IO thread and fetches the embed page through the lazily built Api client. It then unpacks the
 * packed player script, reads its sources array, and downloads each source's master playlist. Each
 * variant in a playlist becomes a LinkPlay whose quality is the frame height. The list reaches the
 * callback on the Android main thread, and a failure is logged while the links gathered so far are
 * still delivered.
 */
package xyz.pridatra.esp.anime.api.providers

import android.util.Log
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import java.util.regex.Pattern
import unnamed.AnimeApiClients
import unnamed.BaseUrlInterceptor
import unnamed.LinksCallback
import unnamed.Logger
import unnamed.RefererInterceptor
import unnamed.ScriptUnpacker
import retrofit2.http.Url
import unnamed.extractBaseUrl
import unnamed.findGroup
import unnamed.findMatchDefault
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

object SfastWish {

    lateinit var api: Api

    val instance: Api
        @Synchronized get() {
            if (!::api.isInitialized) {
                api = Retrofit.Builder()
                    .baseUrl("https://sfastwish.com/")
                    .addConverterFactory(JsonConverterFactory.create())
                    .client(OkHttpClient.Builder()
                        .addInterceptor(BaseUrlInterceptor("https://sfastwish.com/"))
                        .addInterceptor(RefererInterceptor("https://sfastwish.com/"))
                        .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE })
                        .build())
                    .build()
                    .create(Api::class.java)
            }
            return api
        }

    const val TAG = "SfastWish_T"

    fun parseLinks(
        originalLink: LinkPlay,
        callback: LinksCallback
    ) {
        // The emitter sends one list and then completes, so the callback runs once per call.
        Observable.create { it: ObservableEmitter<ArrayList<LinkPlay>> ->
            val linkPlays = ArrayList<LinkPlay>()
            try {
                val url = originalLink.link
                Log.d(TAG, "parseLink: url $url")
                val text = instance.pageSync(url).text()
                // The player setup is packed inside an eval(...) call
                val evalCode = text.findMatchDefault("eval\\(.+")
                Log.d(TAG, "parseLink: eval $evalCode")
                if (evalCode.isNotEmpty()) {
                    val unpackCode = ScriptUnpacker(evalCode).unpack()
                    Log.d(TAG, "parseLink: unpack $unpackCode")
                    if (unpackCode.isNotEmpty()) {
                        var arrayText = unpackCode.findGroup("sources:(\\[[^\\]]+\\])", 1)
                        arrayText = arrayText.replace("file:", "\"file\":")
                        val arr = JSONArray(arrayText)
                        Log.d(TAG, "parseLink: arr $arr")
                        for (i in 0 until arr.length()) {
                            val playlistUrl = arr.getJSONObject(i).getString("file")
                            // Each variant of the master playlist: resolution height, then the stream URI
                            val gr = Pattern.compile("#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+).*\\n(.+)")
                            // Playlists are fetched with the default referer from Api, not with
                            // the embed url.
                            val m = gr.matcher(instance.pageSync(playlistUrl).text())
                            // For
                            // "#EXT-X-STREAM-INF:BANDWIDTH=900000,RESOLUTION=1280x720,CODECS=x"
                            // followed by the line "v720.m3u8", quality is 720 and the URI is
                            // "v720.m3u8". RESOLUTION may end the tag line.
                            while (m.find()) {
                                var linkHls = m.group(2)!!
                                // A height that is not a number throws here, which ends all
                                // parsing at the catch below.
                                val quality = m.group(1)!!.toInt()
                                // Relative URIs are resolved against the playlist location
                                if (!linkHls.startsWith("http")) {
                                    linkHls = if (!linkHls.startsWith("/")) playlistUrl.findMatchDefault("http.+\\/") + linkHls
                                    else extractBaseUrl(playlistUrl) + linkHls
                                }
                                linkPlays.add(LinkPlay(linkHls, originalLink.label, quality, referer = url, isDub = originalLink.isDub))
                            }
                        }
                    }
                }
            } catch (ex: Exception) {
                Logger.logError(ex)
            }
            // Also reached after a caught error, so a partial or empty list still goes to the
            // callback.
            it.onNext(linkPlays)
            it.onComplete()
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ links -> callback.onLinksParsed(links) }) { e -> Logger.logError(Exception(e)) }
    }

    interface Api {
        /**
         * The referer header defaults to AnimeApiClients.mundoDonghuaUrl when the caller passes
         * none.
         */
        @GET
        fun pageSync(@Url url: String, @Header("referer") referer: String = AnimeApiClients.mundoDonghuaUrl): Call<ResponseBody>
    }
}
