/*
 * Turns an embed link of the form host/public/dist/index.html?id=key into playable stream links.
 * It fetches the HLS master playlist at host/hls/key/key.playlist.m3u8 and reads each variant's
 * height and URI. parseLinks is the entry point: it wraps emitPlaylistLinks in an RxJava
 * Observable, runs it on the IO scheduler and hands the list to a LinkPlayCallback on the Android
 * main thread. createApi builds a fresh Retrofit StreamApi for each host. When the link doesn't
 * match or a step throws, the error is logged and the stream completes with no emission, so the
 * callback is not called.
 */
package xyz.pridatra.esp.anime.api

import java.util.regex.Pattern
import okhttp3.logging.HttpLoggingInterceptor
import io.reactivex.android.schedulers.AndroidSchedulers
import unnamed.BaseUrlInterceptor
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import unnamed.JsonConverterFactory
import unnamed.LinkPlayCallback
import unnamed.Logger
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import okhttp3.OkHttpClient
import unnamed.RefererInterceptor
import okhttp3.ResponseBody
import retrofit2.Retrofit
import io.reactivex.schedulers.Schedulers
import retrofit2.http.Url
import unnamed.findGroup
import xyz.pridatra.esp.anime.model.LinkPlay

object P2p {

    interface StreamApi {
        @GET
        fun fetchPlaylist(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>
    }

    /**
     * A new OkHttpClient and Retrofit instance are built on every call; nothing is kept between
     * parses.
     */
    fun createApi(host: String): StreamApi {
        val httpClient = OkHttpClient.Builder()
        httpClient.addInterceptor(BaseUrlInterceptor(host))
        httpClient.addInterceptor(RefererInterceptor(host))

        val logging = HttpLoggingInterceptor()
        // Level NONE keeps the interceptor in the chain but logs nothing.
        logging.setLevel(HttpLoggingInterceptor.Level.NONE)
        httpClient.addInterceptor(logging)

        // host is only the scheme and authority captured by the regex, with no path, so Retrofit
        // accepts it as a base URL.
        val retrofit = Retrofit.Builder()
                .baseUrl(host)
            .addConverterFactory(JsonConverterFactory.create())
            .client(httpClient.build())
            .build()
        return retrofit.create(StreamApi::class.java)
    }

    /**
     * This uses the same pattern as emitPlaylistLinks. matches() needs the whole string to fit, so
     * text before the scheme makes it fail.
     */
    fun isEmbedLink(linkEmbed: String): Boolean {
        return Regex("(https?:\\/\\/[^\\/]+)\\/public\\/dist\\/index\\.html\\?id=(.+)").matches(linkEmbed)
    }

    private fun emitPlaylistLinks(linkEmbed: String, label: String, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            val regex = "(https?:\\/\\/[^\\/]+)\\/public\\/dist\\/index\\.html\\?id=(.+)"
            if (Regex(regex).matches(linkEmbed)) {
                val host = findGroup(linkEmbed, regex, 1, "")
                val key = findGroup(linkEmbed, regex, 2, "")
                if (host.isNotEmpty() && key.isNotEmpty()) {
                    val playlist: String =
                        createApi(host).fetchPlaylist("$host/hls/$key/$key.playlist.m3u8", linkEmbed).execute().body()!!.string()
                    // Group 1 is the number after the last "digits x" on the tag line, i.e. the
                    // height in RESOLUTION=WxH, and group 2 is the next line.
                    // "RESOLUTION=1280x720" followed by "/hls/abc/720.m3u8" yields quality 720 and
                    // that path.
                    val matcher = Pattern.compile("#EXT-X-STREAM-INF.+\\d+x(\\d+)\\n(.+)").matcher(playlist)
                    val linkPlays = ArrayList<LinkPlay>()
                    while (matcher.find()) {
                        val q = Integer.parseInt(matcher.group(1).orEmpty())
                        linkPlays.add(
                            LinkPlay(
                                link = "$host${matcher.group(2)}",
                                label = label,
                                quality = q,
                                referer = linkEmbed
                            )
                        )
                    }
                    // There is one emission per call, and it can be an empty list when no variant
                    // lines matched.
                    emitter.onNext(linkPlays)
                }
            }

        } catch (e: Exception) {
            Logger.log(e)
        }
        // onComplete runs on both the success and the failure path, so the Observable always
        // terminates.
        emitter.onComplete()
    }

    fun parseLinks(linkEmbed: String, label: String, referer: String, callback: LinkPlayCallback) {
        Observable.create { emitter -> emitPlaylistLinks(linkEmbed, label, emitter) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ items -> callback.onLinkPlays(items) }) { e -> Logger.log(Exception(e)) }
    }
}
