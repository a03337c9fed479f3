/*
 * Turns a VidhVip embed page link into playable links, one for each stream resolution. emitLinks
 * fetches the page through the Api built once by getApi and finds the text that starts at "eval(".
 * It passes that text to Unpacker, takes the sources array from the unpacked script, fetches each
 * HLS master playlist listed there and adds one LinkPlay per variant. parseLink runs emitLinks on
 * the io scheduler and hands the list to the LinkCallback on the main thread. An exception stops
 * parsing, but the links collected before it are still emitted, followed by completion.
 */
package xyz.pridatra.esp.anime.api.providers

import android.util.Log
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Url
import java.util.regex.Pattern
import unnamed.AnimeApiClients
import unnamed.BaseUrlInterceptor
import okhttp3.ResponseBody
import unnamed.JsonConverterFactory
import unnamed.LinkCallback
import unnamed.Logger
import unnamed.RefererInterceptor
import unnamed.Unpacker
import unnamed.extractBaseUrl
import unnamed.findGroup
import unnamed.findMatch
import unnamed.readText
import xyz.pridatra.esp.anime.model.LinkPlay

object VidhVip {

    private val TAG = "Vidh_T"

    interface Api {
        @GET
        fun pageSync(@Url url: String,
                     @Header("referer") referer: String = AnimeApiClients.mundoDonghuaUrl): Call<ResponseBody>
    }

    /**
     * Set only inside getApi, so always read it through getApi; reading it before the first getApi
     * call throws.
     */
    private lateinit var api: Api

    /**
     * Synchronized so two io threads calling this at the same time build only one client and Api.
     */
    @Synchronized
    fun getApi(): Api {
        if (!::api.isInitialized) {
            val clientBuilder = OkHttpClient.Builder()
            clientBuilder.addInterceptor(BaseUrlInterceptor("https://vidhidevip.com/"))
            clientBuilder.addInterceptor(RefererInterceptor("https://vidhidevip.com/"))
            val logging = HttpLoggingInterceptor()
            // Level NONE leaves the interceptor in place but logs nothing; raise it to see traffic
            // while debugging.
            logging.level = HttpLoggingInterceptor.Level.NONE
            clientBuilder.addInterceptor(logging)
            api = Retrofit.Builder()
                    .baseUrl("https://vidhidevip.com/")
                    .addConverterFactory(JsonConverterFactory.create())
                    .client(clientBuilder.build())
                    .build()
                    .create(Api::class.java)
        }
        return api
    }

    fun emitLinks(originalLink: LinkPlay, emitter: ObservableEmitter<List<LinkPlay>>) {
        val linkPlays = ArrayList<LinkPlay>()
        try {
            val url = originalLink.link
            Log.d(TAG, "parseLink: url $url")
            val req = getApi().pageSync(url)
            val body = req.readText()
            val eval = body
                    .findMatch("eval\\(.+")
            Log.d(TAG, "parseLink: eval $eval")
            // If no eval text is found, nothing is fetched and an empty list is emitted.
            if (eval.isNotEmpty()) {
                val unpacker = Unpacker(eval)
                val source = unpacker.unpack()
                Log.d(TAG, "parseLink: unpack $source")
                if (source.isNotEmpty()) {
                    // Group 1 is the bracketed array after "sources:", and it ends at the first
                    // closing bracket.
                    val sources = source.findGroup("sources:(\\[[^\\]]+\\])", 1)
                    // The unpacked script writes the key as a bare file:, so it is quoted before
                    // JSONArray parses the text.
                    val out = sources.replace("file:", "\"file\":")
                    val sourcesArr = JSONArray(out)
                    Log.d(TAG, "parseLink: arr $sourcesArr")
                    for (i in 0 until sourcesArr.length()) {
                        val src = sourcesArr.getJSONObject(i)
                        val linkSrc = src.getString("file")
                        // Group 1 is the height from RESOLUTION=WxH and group 2 is the next line,
                        // the variant URI. For example, "RESOLUTION=1280x720" followed by
                        // "index-720.m3u8" gives quality 720.
                        val pattern = Pattern.compile("#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+).*\\n(.+)")
                        val m3u8Call = getApi().pageSync(linkSrc)
                        val m3u8 = m3u8Call.readText()
                        val matcher = pattern.matcher(m3u8)
                        while (matcher.find()) {
                            val qual = matcher.group(1)
                            var link = matcher.group(2)
                            val quality = Integer.parseInt(qual)
                            // Resolve relative playlist entries against the master playlist URL
                            if (!link.startsWith("http")) {
                                if (!link.startsWith("/")) {
                                    link = "${linkSrc.findMatch("http.+\\/")}$link"
                                } else {
                                    // A root-relative URI such as "/x/v.m3u8" is joined to
                                    // whatever extractBaseUrl returns for linkSrc.
                                    link = "${linkSrc.extractBaseUrl()}$link"
                                }
                            }
                            // The embed page URL becomes the referer for playback, and the label
                            // and dub flag are copied from the original link.
                            linkPlays.add(LinkPlay(link, originalLink.label, quality, referer = url, isDub = originalLink.isDub))
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Logger.log(e)
        }
        // Reached on success and after a caught exception, so the subscriber always gets one list
        // and then completion.
        emitter.onNext(linkPlays)
        emitter.onComplete()
    }

    /**
     * Fire and forget: the subscription is not kept, and errors are only logged, so the callback
     * is not called on error.
     */
    fun parseLink(originalLink: LinkPlay, callback: LinkCallback) {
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
