/*
 * Turns a video host's embed link into playable stream links. The embed ID is hex-encoded into a
 * configured API path, the JSON reply names a master HLS playlist, and each variant in that
 * playlist becomes a LinkPlay. getApi lazily builds one shared Retrofit client. loadLinks does the
 * blocking network work and ends its emitter with one list. parseLinks runs loadLinks on the IO
 * scheduler and gives that list to the callback on the Android main thread.
 */
package xyz.pridatra.esp.anime.api.providers

import java.util.regex.Pattern
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import unnamed.BaseUrlInterceptor
import unnamed.LinkCallback
import unnamed.Logger
import unnamed.RefererInterceptor
import unnamed.ResponseText
import unnamed.UserAgents
import retrofit2.http.Url
import com.google.android.gms.common.util.Hex
import io.reactivex.Observable
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import unnamed.JsonConverterFactory
import retrofit2.Call
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import io.reactivex.schedulers.Schedulers
import retrofit2.Retrofit
import unnamed.extractBaseUrl
import unnamed.findGroup
import unnamed.findMatch
import xyz.pridatra.esp.anime.model.LinkPlay
import xyz.pridatra.esp.anime.utils.AppConfig

object Streamsb {
    /**
     * Chosen once when the object is initialised. The same value goes to the HTTP client and into
     * each LinkPlay, so playback uses the agent the links were fetched with.
     */
    private val userAgent = UserAgents.random(false)
    private var api : StreamsbApi? = null

    /**
     * Synchronized so that concurrent first calls build only one client; later calls return the
     * cached instance.
     */
    @Synchronized
    fun getApi () : StreamsbApi {
        if (api == null) {
            val baseUrl = "https://streamsb.net"
            val httpClient = OkHttpClient.Builder()
            httpClient.addInterceptor(BaseUrlInterceptor(baseUrl, userAgent))
            httpClient.addInterceptor(RefererInterceptor(baseUrl))
            httpClient.addInterceptor(HttpLoggingInterceptor().also { it.setLevel(HttpLoggingInterceptor.Level.NONE) })

            api = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(JsonConverterFactory.create())
                .client(httpClient.build())
                .build().create(StreamsbApi::class.java)
        }

        return api!!
    }

    private fun loadLinks(linkEmbed: String, label: String, isDub:Boolean, emitter: ObservableEmitter<List<LinkPlay>>) {
        val links = ArrayList<LinkPlay>()
        try {
            // Group 2 is the ID after "embed-" or "/e/", cut off at "?", "." or "-". For example,
            // ".../e/abc12.html" gives "abc12".
            val embedId = findGroup(linkEmbed, "(embed-|\\/e\\/)([^\\?\\.-]+)", 2)
            val key = AppConfig.getString(
                    "streamsb",
                    "/375664356a494546326c4b797c7c6e756577776778623171737/6d6144797752744a454267617c7c-id-7c7c4e61755a56456f34385243727c7c73747265616d7362"
            )
            val byteList = embedId.toByteArray()
            // Lowercase hex of the ID's bytes, e.g. "ab" becomes "6162". It replaces the "-id-"
            // placeholder in the configured path.
            val hexEmbedId = Hex.bytesToStringLowercase(byteList)
            val newKey = key.replace("-id-", hexEmbedId)
            val linkPayload = extractBaseUrl(linkEmbed) + newKey
            val jsonResponse = getApi().fetch(linkPayload, linkEmbed)
            val responseText = ResponseText.read(jsonResponse)
            // Throws if "stream_data" or "file" is missing; the catch below then leads to an empty
            // list.
            val streamData = JSONObject(responseText).getJSONObject("stream_data")
            val playlistUrl = streamData.getString("file")

            //Get final link
            val playlistResponse = getApi().fetch(playlistUrl, linkEmbed)
            // Each match pairs a variant's height (group 1) with the URI on the following line
            // (group 2). "RESOLUTION=1280x720\nindex-720.m3u8" yields 720 and "index-720.m3u8".
            val pattern = Pattern.compile("#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+).*\\n(.+)")
            val matcher = pattern.matcher(ResponseText.read(playlistResponse))
            while (matcher.find()) {
                val finalLink = matcher.group(2)
                val finalQuality = matcher.group(1).toInt()
                var finalUrl = finalLink

                if (!finalLink.startsWith("http")) {
                    finalUrl = if (!finalLink.startsWith("/")) {
                        // The greedy match keeps the playlist URL up to its last slash. A playlist
                        // ending in /a/master.m3u8 with variant v.m3u8 gives a URL ending in
                        // /a/v.m3u8.
                        val regexBaseUrl = findMatch(playlistUrl, "http.+\\/")
                        regexBaseUrl + finalLink
                    } else {
                        // Root-relative paths are resolved against the playlist's base URL
                        // instead.
                        val baseUrl = extractBaseUrl(playlistUrl)
                        baseUrl + finalLink
                    }
                }

                links.add(LinkPlay(
                    link = finalUrl,
                    label = label,
                    quality = finalQuality,
                    referer= linkEmbed,
                    isDub = isDub,
                    userAgent= userAgent
                ))
            }
        } catch (e: Exception) {
            // Links collected before the failure are kept and still emitted below.
            Logger.logException(e)
        }
        
        // Reached after the catch, so any Exception still ends in one list, possibly empty,
        // followed by completion.
        emitter.onNext(links)
        emitter.onComplete()
    }

    fun parseLinks(link: String, label: String, isDub: Boolean, referer: String, callback: LinkCallback) {
        // The callback runs on the main thread; errors that escape loadLinks are only logged.
        Observable.create<List<LinkPlay>> {
            loadLinks(link, label, isDub, it)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ links ->
                callback.onLinks(links)
            }, {
                Logger.logException(Exception(it))
            })
    }


    interface StreamsbApi {
        /**
         * Sent as a fixed header on every request, while the Referer is supplied per call.
         */
        @Headers("watchsb: sbstream")
        @GET
        fun fetch(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>
    }
}
