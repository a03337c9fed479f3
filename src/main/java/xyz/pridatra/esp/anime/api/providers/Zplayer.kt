/*
 * Turns a Zplayer embed page into playable LinkPlay lists, one list per source entry, delivered to
 * a LinkCallback on the main thread. emitLinks fetches the embed page with itself as Referer,
 * lifts the sources array out of the page and makes it parseable as JSON, then walks each entry.
 * Files that are not m3u8 are emitted as they are. m3u8 URLs are fetched again and, when they turn
 * out to be master playlists, split into one link per variant resolution. parseLinks runs all of
 * this on the io scheduler.
 */
package xyz.pridatra.esp.anime.api.providers

import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONArray
import java.util.regex.Pattern
import okhttp3.logging.HttpLoggingInterceptor
import unnamed.BaseUrlInterceptor
import unnamed.Logger
import unnamed.RefererInterceptor
import retrofit2.http.Url
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import unnamed.findGroup
import unnamed.findMatch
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
import unnamed.LinkCallback
import xyz.pridatra.esp.anime.model.LinkPlay

object Zplayer {

    interface Api {

        @GET
        fun fetchPage(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>
    }

    private lateinit var api: Api

    @Synchronized
    fun getApi(): Api {
        if (!this::api.isInitialized) {
            val builder = OkHttpClient.Builder()
            builder.addInterceptor(BaseUrlInterceptor("https://v2.zplayer.live", false))
            builder.addInterceptor(RefererInterceptor("https://v2.zplayer.live"))
            val loggingInterceptor = HttpLoggingInterceptor()
            loggingInterceptor.level = HttpLoggingInterceptor.Level.NONE
            builder.addInterceptor(loggingInterceptor)
            api = Retrofit.Builder()
                    .baseUrl("https://v2.zplayer.live")
                    .addConverterFactory(JsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(builder.build())
                    .build()
                    .create(Api::class.java)
        }
        return api
    }

    fun emitLinks(linkEmbed: String, label: String, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            val response = getApi().fetchPage(linkEmbed, linkEmbed).execute()
            val body = response.body()!!.string()
            // Group 1 is greedy, so it runs from the first [ after sources to the last ] in the
            // body; the replace quotes the bare file key so JSONArray can read entries like
            // {file:"..."}.
            val jsonSources = findGroup(body, "sources.+(\\[.+\\])", 1)
                    .replace("file:", "\"file\":")
            val json = JSONArray(jsonSources)
            Logger.log("Zplayer", json.toString())
            // For an empty array the range 0..-1 is empty, so nothing is emitted before
            // onComplete.
            for (i in 0..(json.length()  - 1)) {
                val fileUrl = json.getJSONObject(i).getString("file")
                if (!fileUrl.contains("m3u8")) {
                    emitter.onNext(listOf(LinkPlay(
                            link = fileUrl,
                            label = label
                    )))
                    // Direct files carry no quality or referer and skip the playlist fetch below.
                    continue
                }
                val m3u8Links = mutableListOf<LinkPlay>()
                // The playlist is requested with the embed page as Referer, the same header the
                // first fetch used.
                val response2 = getApi().fetchPage(fileUrl, linkEmbed).execute()
                val m3u8Body = response2.body()!!.string()
                // A master playlist lists one variant stream per resolution
                val isVariants = m3u8Body.contains("#EXT-X-STREAM-INF")
                if (isVariants) {
                    val root = findMatch(fileUrl, "http[^?]+\\/")
                    val pattern = Pattern.compile("#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+).*\\n(.+)")
                    val matcher = pattern.matcher(m3u8Body)
                    while (matcher.find()) {
                        val quality = Integer.parseInt(matcher.group(1))
                        val rel = matcher.group(2)
                        m3u8Links.add(LinkPlay(
                                link = root.toHttpUrl().resolve(rel)!!.toString(),
                                label = label,
                                quality = quality,
                                referer = linkEmbed
                        ))
                    }
                } else {
                    // Without variants the playlist itself is the link, labelled with a fixed
                    // quality of 480.
                    m3u8Links.add(LinkPlay(
                            link = fileUrl,
                            label = label,
                            quality = 480,
                            referer = linkEmbed
                    ))
                }
                // All variants of one source go out together as one list; a master playlist with
                // no RESOLUTION lines produces an empty list.
                emitter.onNext(m3u8Links)
            }
        } catch (e: Exception) {
            // A failure stops the remaining sources; lists already emitted stay delivered, and an
            // empty one follows so the callback hears of the failure.
            Logger.logError(e)
            emitter.onNext(emptyList())
        }
        emitter.onComplete()
    }

    fun parseLinks(linkEmbed: String, label: String, callback: LinkCallback) {
        // Each emitted list reaches callback.onLinks separately on the main thread, so a page with
        // several sources calls it several times.
        Observable.create<List<LinkPlay>> { emitter ->
            emitLinks(linkEmbed, label, emitter)
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ callback.onLinks(it) },{})

    }
}
