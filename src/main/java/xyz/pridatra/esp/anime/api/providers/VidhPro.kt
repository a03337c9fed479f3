/*
 * Resolves an embed page link into HLS variant links, one for each resolution. parseLink runs
 * emitLinks on an IO thread and delivers the result to the callback on the main thread. emitLinks
 * fetches the page, unpacks its packed eval script and pulls the file URLs out of the sources
 * array. It then reads each master playlist and turns every stream entry into a LinkPlay that uses
 * the entry's height as its quality. Errors are logged, and whatever links were collected before
 * the error are still emitted.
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

object VidhPro {
    /**
     * Shared by every fetchPage call and created only inside getApi.
     */
    private lateinit var api: Api
    val TAG = "Vidh_T"

    /**
     * Synchronized so that parallel first calls cannot both initialize the lateinit field.
     */
    @Synchronized
    private fun getApi(): Api {
        if (!::api.isInitialized) {
            val okHttpClientBuilder = OkHttpClient.Builder()
            okHttpClientBuilder.addInterceptor(BaseUrlInterceptor("https://vidhidepro.com/"))
            okHttpClientBuilder.addInterceptor(RefererInterceptor("https://vidhidepro.com/"))
            val loggingInterceptor = HttpLoggingInterceptor().apply {
                level = HttpLoggingInterceptor.Level.NONE
            }
            okHttpClientBuilder.addInterceptor(loggingInterceptor)
            val okHttpClient = okHttpClientBuilder.build()
            val retrofit = Retrofit.Builder()
                .baseUrl("https://vidhidepro.com/")
                .addConverterFactory(JsonConverterFactory.create())
                .client(okHttpClient)
                .build()
            api = retrofit.create(Api::class.java)
        }
        return api
    }

    /**
     * Does not block. callback.onLinks later runs on the main thread with one list, which may be
     * empty.
     */
    fun parseLink(originalLink: LinkPlay, callback: LinkCallback) {
        Observable.create<List<LinkPlay>> {
            emitLinks(originalLink, it)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                callback.onLinks(it)
            }, {
                // emitLinks already catches every Exception, so this handler sees only other
                // Throwables or failures raised by the callback.
                Logger.log(Exception(it))
            })
    }

    /**
     * Always emits a single list and then completes. If a step throws, the list still holds the
     * links added before that step.
     */
    private fun emitLinks(originalLink: LinkPlay, emitter: ObservableEmitter<List<LinkPlay>>) {
        val links = mutableListOf<LinkPlay>()
        try {
            val url = originalLink.link
            Log.d(TAG, "parseLink: url $url")
            // No referer is passed, so the default from Api.fetchPage is sent.
            val response = getApi().fetchPage(url).read()
            // The match ends at the end of the line, so the packed script has to be on one line.
            // When nothing matches, parsing is skipped and an empty list is emitted.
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
                    // The capture stops at the first ] after "sources:". JSONArray throws on
                    // unparsable text, and the catch then emits the links as they stand.
                    val jsonArr = JSONArray(arr)
                    Log.d(TAG, "parseLink: arr $jsonArr")
                    for (index in 0 until jsonArr.length()) {
                        // getString throws if a source object has no file entry.
                        val masterLink = jsonArr.getJSONObject(index).getString("file")
                        // Each variant of the HLS master playlist: group 1 is the height, group 2 the stream URI
                        val p = Pattern.compile("#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+).*\\n(.+)")
                        // A separate request for each master playlist, with the same default
                        // referer.
                        val m = p.matcher(getApi().fetchPage(masterLink).read())
                        // RESOLUTION may end its line. For example, "RESOLUTION=854x480,CODECS=x"
                        // followed by "480.m3u8" yields 480 and "480.m3u8".
                        while (m.find()) {
                            val variantUri = m.group(2)
                            val variantQuality = m.group(1).toInt()
                            // For a master at .../v/id/master.m3u8, an http URI is used unchanged
                            // and /x/480.m3u8 is appended to the master's base URL. 480.m3u8
                            // becomes .../v/id/480.m3u8, since the greedy match runs to the last
                            // slash.
                            val variantUrl = when {
                                variantUri.startsWith("http") -> variantUri
                                variantUri.startsWith("/") -> masterLink.extractBaseUrl() + variantUri
                                else -> masterLink.findMatchDefault("http.+\\/") + variantUri
                            }
                            // Uses the embed page url as the referer and copies label and isDub
                            // from the original link.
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
