/*
 * Resolves an embed page into one LinkPlay per quality variant. buildLinks fetches the page and
 * unpacks the packed eval script it contains. It reads that script's sources array, downloads each
 * listed HLS master playlist and emits a link for every variant stream. parseLink runs this on an
 * io thread and delivers the list to the callback on the main thread. One lazily built Retrofit
 * service, cached in the object, serves both the page and the playlist requests.
 */
package xyz.pridatra.esp.anime.api.providers

import android.util.Log
import java.util.regex.Pattern
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Url
import io.reactivex.android.schedulers.AndroidSchedulers
import unnamed.AnimeApiClients
import unnamed.BaseUrlInterceptor
import unnamed.JsonConverterFactory
import unnamed.LinkCallback
import unnamed.Logger
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import unnamed.RefererInterceptor
import io.reactivex.schedulers.Schedulers
import unnamed.Unpacker
import unnamed.bodyText
import unnamed.extractBaseUrl
import unnamed.findGroup
import unnamed.findMatch
import xyz.pridatra.esp.anime.model.LinkPlay

object WishEmbed {

    private const val tag = "WishEmbed_T"

    private var api: WishEmbedApi? = null

    /**
     * Synchronized lazy creation, so concurrent callers share one service.
     */
    @Synchronized
    fun getApi(): WishEmbedApi {
        if (api == null) {
            val client = OkHttpClient.Builder()
            client.addInterceptor(BaseUrlInterceptor("https://wishembed.pro/"))
            client.addInterceptor(RefererInterceptor("https://wishembed.pro/"))

            val logging = HttpLoggingInterceptor()
            logging.setLevel(HttpLoggingInterceptor.Level.NONE)
            client.addInterceptor(logging)

            val retrofit: Retrofit = Retrofit.Builder()
                .baseUrl("https://wishembed.pro/")
                .addConverterFactory(JsonConverterFactory.create())
                .client(client.build())
                .build()

            api = retrofit.create(WishEmbedApi::class.java)
        }
        return api!!
    }


    /**
     * Every produced link keeps the original label and uses the page URL as referer, with quality
     * taken from each variant's resolution height. On any exception the error is logged, and links
     * already added before it are still emitted.
     */
    private fun buildLinks(originalLink: LinkPlay, emitter: ObservableEmitter<List<LinkPlay>>) {
        val links = ArrayList<LinkPlay>()
        try {

            val url = originalLink.link
            Log.d(tag, "parseLink: url $url")
            val body: String = getApi().fetchPage(url).bodyText()
            // When no eval line is found the result is empty, nothing is unpacked and an empty
            // list is emitted.
            val eval = body.findMatch("eval\\(.+")
            Log.d(tag, "parseLink: eval $eval")
            if (eval.isNotEmpty()) {
                val unpack = Unpacker(eval).unpack()
                Log.d(tag, "parseLink: unpack $unpack")
                if (unpack.isNotEmpty()) {
                    // The unpacked array has unquoted file keys; quoting them lets JSONArray parse
                    // it, e.g. [{file:"u"}] becomes [{"file":"u"}].
                    val script = unpack.findGroup("sources:(\\[[^\\]]+\\])", 1).replace("file:", "\"file\":")
                    val arr = JSONArray(script)
                    Log.d(tag, "parseLink: arr $arr")
                    val size = arr.length()
                    for (i in 0 until size) {
                        val obj = arr.getJSONObject(i)
                        val masterUrl = obj.getString("file")

                        // Each variant in the HLS master playlist: group 1 is the height, group 2 the playlist url
                        val regex = Pattern.compile("#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+).*\\n(.+)")
                        // The playlist request relies on the interface's default Referer, not the
                        // page URL.
                        val html = getApi().fetchPage(masterUrl).bodyText()
                        val matcher = regex.matcher(html)
                        while (matcher.find()) {
                            val videoUrl = matcher.group(2)
                            // The height is the second number of RESOLUTION, e.g.
                            // RESOLUTION=1280x720 gives 720.
                            val quality = matcher.group(1).toInt()
                            val label = originalLink.label
                            // Absolute variant URLs are kept as they are. A relative name is
                            // appended to the master URL up to its last slash, so a master ending
                            // in hls/master.m3u8 with variant index.m3u8 ends in hls/index.m3u8. A
                            // path starting with a slash is appended to the master's base URL.
                            val finalUrl = if (videoUrl.startsWith("http")) {
                                videoUrl
                            } else if (!videoUrl.startsWith("/")) {
                                masterUrl.findMatch("http.+\\/") + videoUrl
                            } else {
                                masterUrl.extractBaseUrl() + videoUrl
                            }
                            links.add(LinkPlay(link = finalUrl, label = label, quality = quality, referer = url, isDub = originalLink.isDub))
                        }
                    }
                }
            }

        } catch (e: Exception) {
            Logger.log(e)
        }
        emitter.onNext(links)
        emitter.onComplete()

    }

    interface WishEmbedApi {
        @GET("")
        fun fetchPage(@Url url: String, @Header("referer") referer: String = AnimeApiClients.mundoDonghuaUrl): Call<ResponseBody>
    }

    /**
     * The subscription is not kept, so the work cannot be cancelled; stream errors are wrapped and
     * logged without calling the callback.
     */
    fun parseLink(originalLink: LinkPlay, callback: LinkCallback) {
        Observable.create<List<LinkPlay>> { e -> buildLinks(originalLink, e) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { callback.onLinks(it) },
                { Logger.log(Exception(it)) }
            )
    }

}
