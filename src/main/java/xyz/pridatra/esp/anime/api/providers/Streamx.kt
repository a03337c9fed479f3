/*
 * Scrapes an embed page for stream links from two places. A window.open URL is emitted alone as a
 * direct link. A JSON "sources" array has its entries turned into labelled LinkPlay items, with
 * m3u8 URLs expanded through Openstream.parsePlaylist. loadLinks can therefore emit up to two
 * lists before completing. parseLinks passes each list to the callback on the main thread, so
 * callers must accept repeated onLinks calls. getEndpoint caches one shared client.
 */
package xyz.pridatra.esp.anime.api.providers

import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import unnamed.BaseUrlInterceptor
import unnamed.LinkCallback
import unnamed.Logger
import unnamed.RefererInterceptor
import retrofit2.http.Url
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import io.reactivex.Observable
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import unnamed.JsonConverterFactory
import retrofit2.Call
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import retrofit2.http.GET
import retrofit2.http.Header
import io.reactivex.schedulers.Schedulers
import retrofit2.Retrofit
import unnamed.findGroup
import unnamed.findMatch
import xyz.pridatra.esp.anime.model.LinkPlay

object Streamx {
    private var api: StreamxApi? = null

    /**
     * Synchronized so that concurrent first calls build only one client.
     */
    @Synchronized
    fun getEndpoint(): StreamxApi {
        if (api == null) {
            val baseUrl = "https://embed.streamx.me"
            val httpClient = OkHttpClient.Builder()
            httpClient.addInterceptor(BaseUrlInterceptor(baseUrl))
            httpClient.addInterceptor(RefererInterceptor(baseUrl))
            val interceptor = HttpLoggingInterceptor()
            interceptor.setLevel(HttpLoggingInterceptor.Level.NONE)
            httpClient.addInterceptor(interceptor)
            val client = Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(JsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(httpClient.build())
                    .build()
            api = client.create(StreamxApi::class.java)
        }
        return api!!
    }

    private fun loadLinks(linkEmbed: String, referer: String, label: String, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            val response = getEndpoint().fetch(linkEmbed, referer).execute()
            val body = response.body()
            val document = body!!.string()
            val window = findGroup(document, "window\\.open\\('([^']+)", 1)
            if (window.length > 0) {
                // Takes the first of 240, 360, 480, 720 or 1080 followed by "p" in the URL, with
                // "720" passed as the fallback. For example, ".../movie_480p.mp4" gives 480.
                val quality = findGroup(window, "(240|360|480|720|1080)p", 1, "720").toInt()
                val link = LinkPlay(link = window, label = "[$label][DR]", quality = quality)
                // Emitted at once, before the sources are parsed, so this link still reaches the
                // caller if the parsing below fails.
                emitter.onNext(listOf(link))
            }
            // Greedy and limited to one line. The capture starts at the last "[" that still has a
            // "]" after it and runs to the final "]".
            val urlsJson = findGroup(document, "sources.+(\\[.+\\])", 1)
            if (urlsJson.length > 0) {
                val links = ArrayList<LinkPlay>()
                val jsonArray = JSONArray(urlsJson)
                val jsonArraySize = jsonArray.length()
                var i = 0
                while (i < jsonArraySize) {
                    val jsonObject = jsonArray.getJSONObject(i)
                    Logger.debug("STREAMX", jsonObject.toString())
                    val url = jsonObject.getString("file")
                    val quality = jsonObject.getString("label")
                    // Digits in the label take priority, e.g. "1080p" gives 1080. A label without
                    // digits, such as "HD", falls back to the p-number in the URL (e.g. 360 for
                    // ".../360p.mp4") and then to 720.
                    val intQuality = if (findMatch(quality, "\\d+").length == 0) {
                        findGroup(url, "(240|360|480|720|1080)p", 1, "720").toInt()
                    } else {
                        findMatch(quality, "\\d+", "720").toInt()
                    }
                    val isHLS = if (jsonObject.has("type")) {
                        jsonObject.getString("type") == "hls"
                    } else {
                        false
                    }
                    // Tag shown in the label. It is picked by the first URL substring that
                    // matches, then by the declared hls type, and is otherwise EB.
                    val type = if (url.contains("google")) "GV" else if (url.contains("fbcdn")) "FB" else if (isHLS) "HLS" else "EB"
                    if (url.contains("m3u8")) {
                        // Playlist URLs are expanded into their own entries instead of being added
                        // as one link.
                        val newLinks = Openstream.parsePlaylist(url, "[$label][HLS]")
                        links.addAll(newLinks)
                    } else {
                        val linkPlay = LinkPlay(link = url, label = "[$label][$type]", quality = intQuality, type = "hls")
                        links.add(linkPlay)
                    }
                    i++
                }
                emitter.onNext(links)
            }
        } catch (e: Exception) {
            // A failure drops only the sources list. A window.open list already emitted stays
            // delivered, and completion still follows.
            Logger.logException(e)
        }
        emitter.onComplete()
    }

    fun parseLinks(linkEmbed: String, animeSource: String, referer: String, callback: LinkCallback) {
        Observable.create<List<LinkPlay>> { emitter -> loadLinks(linkEmbed, referer, animeSource, emitter) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ links -> callback.onLinks(links) }, { error -> })
    }

    interface StreamxApi {
        @GET
        fun fetch(@Url link: String, @Header("Referer") referer: String): Call<ResponseBody>
    }
}
