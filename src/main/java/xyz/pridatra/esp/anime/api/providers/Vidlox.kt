/*
 * Turns a Vidlox page into playable links. emitLinks fetches the page with the original link's
 * referer and reads the sources array from the HTML as a list of URL strings. Plain URLs are kept
 * as they are, and each m3u8 URL is fetched and expanded into one link per resolution. parseLinks
 * runs this on the io scheduler and passes the list to the LinkCallback on the main thread. Unlike
 * the other providers, a failure anywhere drops the links already collected, and an empty list is
 * emitted instead.
 */
package xyz.pridatra.esp.anime.api.providers

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Url
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.regex.Pattern
import unnamed.BaseUrlInterceptor
import okhttp3.ResponseBody
import unnamed.JsonConverterFactory
import unnamed.LinkCallback
import unnamed.Logger
import unnamed.RefererInterceptor
import unnamed.findGroup
import xyz.pridatra.esp.anime.model.LinkPlay

object Vidlox {

    /**
     * fetchPage sends the caller's Referer for the embed page, and fetchSource is used for
     * playlist URLs found inside it.
     */
    interface Api {
        @GET
        fun fetchPage(@Url url: String,
                      @Header("Referer") referer: String): Call<ResponseBody>

        @GET
        fun fetchSource(@Url url: String): Call<ResponseBody>
    }

    /**
     * Assigned once by getApi and only read through it.
     */
    private lateinit var api: Api

    @Synchronized
    fun getApi(): Api {
        if (!::api.isInitialized) {
            val clientBuilder = OkHttpClient.Builder()
            clientBuilder.addInterceptor(BaseUrlInterceptor("https://vidlox.me"))
            clientBuilder.addInterceptor(RefererInterceptor("https://vidlox.me"))
            val logging = HttpLoggingInterceptor()
            // NONE disables log output while keeping the interceptor in the chain.
            logging.level = HttpLoggingInterceptor.Level.NONE
            clientBuilder.addInterceptor(logging)
            api = Retrofit.Builder()
                    .baseUrl("https://vidlox.me")
                    .addConverterFactory(JsonConverterFactory.create())
                    .client(clientBuilder.build())
                    .build()
                    .create(Api::class.java)
        }
        return api
    }

    /**
     * One list is emitted, empty on failure, then the stream completes.
     */
    fun emitLinks(originalLink: LinkPlay, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            val url = originalLink.link
            val label = originalLink.label
            // Retrofit returns a null body for non-success responses, so !! throws there, and the
            // catch below turns that into an empty list.
            val body = getApi().fetchPage(url, originalLink.referer).execute().body()!!
            val source = body
                    .string()
                    .findGroup("sources.+(\\[.+\\])", 1)
            val sources = JSONArray(source)
            val linkPlays = ArrayList<LinkPlay>()
            for (i in 0 until sources.length()) {
                // Entries are read as plain strings, so entries shaped as objects would throw and
                // empty the result.
                val src = sources.getString(i)
                // HLS master playlists are expanded into one link per resolution
                if (src.contains("m3u8")) {
                    val m3u8Body = getApi().fetchSource(src).execute().body()!!
                    val m3u8 = m3u8Body.string()
                    // Group 1 is the height from RESOLUTION=WxH and group 2 is the variant URI.
                    // The URI is resolved against src, the playlist's own URL.
                    val matcher = Pattern.compile("#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+).*\\n(.+)").matcher(m3u8)
                    while (matcher.find()) {
                        val qual = matcher.group(1)
                        val quality = Integer.parseInt(qual)
                        val link = src.toHttpUrl().resolve(matcher.group(2))!!.toString()
                        linkPlays.add(LinkPlay(link, label, quality))
                    }
                } else {
                    // Non-HLS sources carry no quality here, so LinkPlay's own default applies.
                    linkPlays.add(LinkPlay(src, label))
                }
            }
            emitter.onNext(linkPlays)
        } catch (e: Exception) {
            Logger.log(e)
            emitter.onNext(emptyList())
        }
        emitter.onComplete()
    }

    fun parseLinks(originalLink: LinkPlay, callback: LinkCallback) {
        // Errors reaching onError are only logged, and the callback is not invoked for them.
        val stream = Observable.create<List<LinkPlay>> { emitLinks(originalLink, it) }
        stream
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { callback.onLinks(it) },
                        { Logger.log(Exception(it)) }
                )
    }
}
