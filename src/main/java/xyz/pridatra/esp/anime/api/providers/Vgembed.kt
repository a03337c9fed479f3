/*
 * Turns an embed page link into playable HLS variant links, one for each resolution the host
 * offers. parseLink runs emitLinks on an IO thread and hands the finished list to the callback on
 * the main thread. emitLinks fetches the page through a lazily built Retrofit client, unpacks the
 * packed eval script and reads its sources array. It then downloads each master playlist and turns
 * every stream entry into a LinkPlay whose quality is that entry's height. Failures are logged,
 * and the links gathered before a failure are still delivered.
 */
package xyz.pridatra.esp.anime.api.providers

import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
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
import unnamed.JsUnpacker
import unnamed.LinkCallback
import unnamed.Logger
import unnamed.RefererInterceptor
import unnamed.extractBaseUrl
import unnamed.findGroupDefault
import unnamed.findMatchDefault
import io.reactivex.Observable
import unnamed.JsonConverterFactory
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import unnamed.read
import io.reactivex.schedulers.Schedulers
import xyz.pridatra.esp.anime.model.LinkPlay

object Vgembed {
    /**
     * Built once by getApi. Both requests in emitLinks share it, so they share its interceptors
     * and converter.
     */
    private lateinit var api: Api
    val TAG = "Vgembed_T"

    /**
     * Synchronized so that two IO threads calling at the same time cannot both find api
     * uninitialized and build it twice.
     */
    @Synchronized
    private fun getApi(): Api {
        if (!::api.isInitialized) {
            val okHttpClientBuilder = OkHttpClient.Builder()
            okHttpClientBuilder.addInterceptor(BaseUrlInterceptor("https://vgembed.com/"))
            okHttpClientBuilder.addInterceptor(RefererInterceptor("https://vgembed.com/"))
            val loggingInterceptor = HttpLoggingInterceptor().apply {
                level = HttpLoggingInterceptor.Level.NONE
            }
            okHttpClientBuilder.addInterceptor(loggingInterceptor)
            val okHttpClient = okHttpClientBuilder.build()
            val retrofit = Retrofit.Builder()
                .baseUrl("https://vgembed.com/")
                .addConverterFactory(JsonConverterFactory.create())
                .client(okHttpClient)
                .build()
            api = retrofit.create(Api::class.java)
        }
        return api
    }

    /**
     * Returns at once. callback.onLinks later receives the list on the main thread, once per call,
     * even when the list is empty.
     */
    fun parseLink(originalLink: LinkPlay, callback: LinkCallback) {
        Observable.create<List<LinkPlay>> {
            emitLinks(originalLink, it)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                callback.onLinks(it)
            }, {
                // emitLinks catches every Exception itself, so this branch sees only other
                // Throwables or errors raised while delivering to the callback.
                Logger.log(Exception(it))
            })
    }

    /**
     * Always ends with one onNext and then onComplete, on success and on failure alike. An
     * exception partway through keeps the links added before it.
     */
    private fun emitLinks(originalLink: LinkPlay, emitter: ObservableEmitter<List<LinkPlay>>) {
        val links = mutableListOf<LinkPlay>()
        try {
            val url = originalLink.link
            Log.d(TAG, "parseLink: url $url")
            // Sent with the default referer from Api.fetchPage, not with originalLink.referer.
            val response = getApi().fetchPage(url).read()
            // The match runs from eval( to the end of that line, so the packed script must sit on
            // one line. An empty result skips all parsing and yields an empty list.
            val jsEval = response.findMatchDefault("eval\\(.+")
            Log.d(TAG, "parseLink: eval $jsEval")
            if (jsEval.isNotEmpty()) {
                val unpacker = JsUnpacker(jsEval)
                val unpack = unpacker.unpack()
                Log.d(TAG, "parseLink: unpack $unpack")
                if (unpack.isNotEmpty()) {
                    // The unpacked player config uses unquoted keys; quote "file" so it parses as JSON
                    val arr = unpack.findGroupDefault("sources:(\\[[^\\]]+\\])", 1)
                        .replace("file:", "\"file\":")
                    // The capture stops at the first closing bracket. JSONArray throws on text it
                    // cannot parse, and the catch below then emits the list as it stands.
                    val jsonArr = JSONArray(arr)
                    Log.d(TAG, "parseLink: arr $jsonArr")
                    for (index in 0 until jsonArr.length()) {
                        val masterLink = jsonArr.getJSONObject(index).getString("file")
                        // Each variant of the HLS master playlist: group 1 is the height, group 2 the stream URI
                        val p = Pattern.compile("#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+).*\\n(.+)")
                        // One more request per source, this time for the master playlist, again
                        // with the default referer.
                        val m = p.matcher(getApi().fetchPage(masterLink).read())
                        // RESOLUTION may end its line. For example, "RESOLUTION=1280x720,CODECS=x"
                        // followed by "index.m3u8" on the next line gives 720 and "index.m3u8".
                        while (m.find()) {
                            val variantUri = m.group(2)
                            val variantQuality = m.group(1).toInt()
                            // For a master at .../hls/x/master.m3u8, an http URI is kept as is and
                            // /seg/720.m3u8 is joined to the master's base URL. 720.m3u8 becomes
                            // .../hls/x/720.m3u8, because the greedy match keeps everything up to
                            // the last slash.
                            val variantUrl = when {
                                variantUri.startsWith("http") -> variantUri
                                variantUri.startsWith("/") -> masterLink.extractBaseUrl() + variantUri
                                else -> masterLink.findMatchDefault("http.+\\/") + variantUri
                            }
                            // The embed page url becomes the link's referer. label and isDub carry
                            // over from the original link.
                            links.add(
                                LinkPlay(
                                    link = variantUrl,
                                    label = originalLink.label,
                                    quality = variantQuality,
                                    referer = url,
                                    isDub = originalLink.isDub
                                )
                            )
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

    private interface Api {
        @GET("")
        fun fetchPage(
            @Url url: String,
            @Header("referer") referer: String = AnimeApiClients.mundoDonghuaUrl
        ): Call<ResponseBody>
    }
}
