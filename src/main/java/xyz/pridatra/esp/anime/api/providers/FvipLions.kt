/*
 * Turns a FvipLions embed page into HLS stream links, one per playlist variant. parseLink moves
 * the work to an IO thread. fetchLinks loads the page with the shared Api, unpacks its eval script
 * and parses the sources array. For each source file it loads the master playlist and builds a
 * LinkPlay from each variant's height and stream path. Results, or an empty list on failure, are
 * delivered to the callback on the main thread.
 */
package xyz.pridatra.esp.anime.api.providers

import android.util.Log
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import unnamed.AnimeApiClients
import io.reactivex.schedulers.Schedulers
import unnamed.BaseUrlInterceptor
import retrofit2.Call
import retrofit2.http.Url
import io.reactivex.Emitter
import retrofit2.http.Header
import okhttp3.ResponseBody
import retrofit2.http.GET
import unnamed.JsonConverterFactory
import unnamed.LinksCallback
import unnamed.Logger
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Observable
import okhttp3.OkHttpClient
import unnamed.RefererInterceptor
import unnamed.ResponseText
import retrofit2.Retrofit
import unnamed.ScriptUnpacker
import unnamed.extractBaseUrl
import unnamed.findGroup
import unnamed.findMatch
import xyz.pridatra.esp.anime.model.LinkPlay
import java.util.regex.Pattern

object FvipLions {
    val TAG = "FvipLions_T"
    private var api: Api? = null

    /**
     * Non-blocking: the work is subscribed on Schedulers.io(), and the callback runs on the main
     * thread with null entries filtered out.
     */
    fun parseLink(originalLink: LinkPlay, callback: LinksCallback) {
        Observable
            .create<List<LinkPlay?>?> {
                fetchLinks(originalLink, it)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    callback.onResult(it.filterNotNull())
                },
                {
                    Logger.logError(Exception(it))
                }
            )
    }

    /**
     * No error is passed to the emitter. Failures are logged in the catch, and the partly filled
     * list is emitted followed by onComplete.
     */
    private fun fetchLinks(originalLink: LinkPlay, emitter: Emitter<List<LinkPlay?>?>) {
        val list: MutableList<LinkPlay> = ArrayList()
        try {
            val url = originalLink.link
            Log.d(TAG, "parseLink: url $url")
            // The request carries the default mundoDonghuaUrl referer, and the @Url value
            // overrides the fviplions.com base URL.
            val html = ResponseText.read(getApi().pageSync(url))
            val eval = findMatch(html, "eval\\(.+")
            Log.d(TAG, "parseLink: eval $eval")
            // With no eval match, or an empty unpack result, the method skips straight to emitting
            // the empty list.
            if (eval.isNotEmpty()) {
                val unpack = ScriptUnpacker(eval).unpack()
                Log.d(TAG, "parseLink: unpack $unpack")
                if (unpack.isNotEmpty()) {
                    val sources =
                        findGroup(unpack, "sources:(\\[[^\\]]+\\])", 1).replace("file:", "\"file\":")
                    val arr = JSONArray(sources)
                    Log.d(TAG, "parseLink: arr $arr")
                    for (i in 0 until arr.length()) {
                        val link = arr.getJSONObject(i).getString("file")
                        // Each variant of the master playlist: group 1 is the height, group 2 the stream path
                        val patternM3u8: Pattern =
                            Pattern.compile("#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+).*\\n(.+)")
                        // Each source's playlist is fetched separately, so one failing source
                        // stops the loop and leaves later sources unread.
                        val matcher = patternM3u8.matcher(ResponseText.read(getApi().pageSync(link)))
                        while (matcher.find()) {
                            var linkStream = matcher.group(2)
                            val qualityStr = matcher.group(1)
                            // Given RESOLUTION=1920x1080, group 1 is "1080", which becomes quality
                            // 1080.
                            val quality = qualityStr.toInt()
                            // Relative paths are resolved against the master playlist's URL
                            if (!linkStream.startsWith("http")) {
                                linkStream = if (!linkStream.startsWith("/")) {
                                    findMatch(link, "http.+\\/") + linkStream
                                } else {
                                    // A root-relative path such as /hls/v.m3u8 is joined to the
                                    // extractBaseUrl result of link.
                                    extractBaseUrl(link) + linkStream
                                }
                            }
                            // Label and dub flag are copied from the original link, and the
                            // referer is the embed page url.
                            list.add(
                                LinkPlay(
                                    linkStream,
                                    originalLink.label,
                                    quality, isDub = originalLink.isDub,
                                    referer = url
                                )
                            )
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Logger.logError(e)
        }
        emitter.onNext(list)
        emitter.onComplete()
    }

    /**
     * Lazily creates the Api under the object's lock, so every caller shares one client.
     */
    @Synchronized
    fun getApi(): Api {
        if (api == null) {
            val client = OkHttpClient.Builder()
            client.addInterceptor(BaseUrlInterceptor("https://fviplions.com/"))
            client.addInterceptor(RefererInterceptor("https://fviplions.com/"))
            /** LOG LEVEL*/
            val loggingInterceptor = HttpLoggingInterceptor()
            // NONE disables HTTP logging while leaving the interceptor installed.
            loggingInterceptor.level = HttpLoggingInterceptor.Level.NONE
            client.addInterceptor(loggingInterceptor)
            /** LOG LEVEL*/
            api = Retrofit.Builder()
                .baseUrl("https://fviplions.com/")
                .addConverterFactory(JsonConverterFactory.create())
                .client(client.build())
                .build()
                .create(Api::class.java)
        }
        return api!!
    }

    interface Api {
        @GET
        fun pageSync(@Url url: String, @Header("referer") referer: String = AnimeApiClients.mundoDonghuaUrl): Call<ResponseBody>
    }
}
