/*
 * Resolves a Filemoon embed page into playable HLS variant links. parseLink runs fetchLinks on an
 * IO thread. fetchLinks downloads the embed page through the lazily built Api, unpacks the eval
 * script found in it and reads its sources array. It then downloads each master playlist and turns
 * every variant entry into a LinkPlay. getApi holds the one shared Retrofit client that both page
 * loads use, and the finished list goes back to the callback on the main thread.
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

object Fmoon {
    val TAG = "Fmoon_T"
    private var api: Api? = null

    /**
     * Returns at once. The callback later receives the links, with nulls removed, on the Android
     * main thread. Errors that reach the stream are wrapped and logged, and the callback is not
     * called.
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
     * Any exception inside the try is logged and swallowed. The emitter still receives whatever
     * links were added before the failure, possibly an empty list, and the stream then completes
     * normally.
     */
    private fun fetchLinks(originalLink: LinkPlay, emitter: Emitter<List<LinkPlay?>?>) {
        val list: MutableList<LinkPlay> = ArrayList()
        try {
            val url = originalLink.link
            Log.d(TAG, "parseLink: url $url")
            // pageSync sends the mundoDonghuaUrl referer by default, and the absolute url passed
            // through @Url replaces the Retrofit base URL.
            val html = ResponseText.read(getApi().pageSync(url))
            val eval = findMatch(html, "eval\\(.+")
            Log.d(TAG, "parseLink: eval $eval")
            // If the eval search or the unpacked script comes back empty, nothing is parsed and an
            // empty list is emitted.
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
                        // Fetches the master playlist. A tag line ending RESOLUTION=1280x720
                        // followed by the line index-v1.m3u8 yields quality 720 and path
                        // index-v1.m3u8.
                        val matcher = patternM3u8.matcher(ResponseText.read(getApi().pageSync(link)))
                        while (matcher.find()) {
                            var linkStream = matcher.group(2)
                            val qualityStr = matcher.group(1)
                            val quality = qualityStr.toInt()
                            // Relative paths are resolved against the master playlist's URL
                            if (!linkStream.startsWith("http")) {
                                linkStream = if (!linkStream.startsWith("/")) {
                                    findMatch(link, "http.+\\/") + linkStream
                                } else {
                                    // Paths that start with a slash are appended to what
                                    // extractBaseUrl returns for the playlist link.
                                    extractBaseUrl(link) + linkStream
                                }
                            }
                            // Every variant stores the embed page url, not the playlist url, as
                            // its referer.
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
     * Synchronized so that concurrent calls from IO threads build only one Api, which is then
     * reused for every request.
     */
    @Synchronized
    fun getApi(): Api {
        if (api == null) {
            val client = OkHttpClient.Builder()
            client.addInterceptor(BaseUrlInterceptor("https://filemoon.sx/"))
            client.addInterceptor(RefererInterceptor("https://filemoon.sx/"))
            /** LOG LEVEL*/
            val loggingInterceptor = HttpLoggingInterceptor()
            // Level NONE keeps the interceptor in the chain, but it logs nothing.
            loggingInterceptor.level = HttpLoggingInterceptor.Level.NONE
            client.addInterceptor(loggingInterceptor)
            /** LOG LEVEL*/
            api = Retrofit.Builder()
                .baseUrl("https://filemoon.sx/")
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
