/*
 * Resolves an embed page into playable links in two stages. First it fetches the page with the
 * incoming link's referer, unpacks every packed `eval(function(...` script line, and reads the
 * `sources` array from the unpacked text. Entries whose URL contains `m3u8` are expanded by
 * fetching that playlist and emitting one link per variant, with the variant height as quality.
 * Other entries pass through unchanged. `links` runs `fetchLinks` on the io scheduler and delivers
 * to the callback on the main thread. An exception anywhere discards the whole list, and only
 * `onComplete` follows.
 */
package xyz.pridatra.esp.anime.api.providers

import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import java.util.regex.Pattern
import unnamed.BaseUrlInterceptor
import unnamed.LinksCallback
import unnamed.Logger
import unnamed.RefererInterceptor
import unnamed.ScriptUnpacker
import retrofit2.http.Url
import unnamed.findGroup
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
import xyz.pridatra.esp.anime.model.LinkPlay

object Upstream {

    /**
     * Built once by `getApi` and shared by the page and playlist requests.
     */
    private var cachedApi: Api? = null

    fun links(originalLink: LinkPlay, callback: LinksCallback) {
        Observable.create<List<LinkPlay>> { fetchLinks(originalLink, it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { links: List<LinkPlay> -> callback.onLinks(links) },
                { error: Throwable -> Logger.error(Exception(error)) }
            )
    }

    fun fetchLinks(originalLink: LinkPlay, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            val link = originalLink.link
            val label = originalLink.label
            // The caller's referer goes out as an explicit header through the `@Header` parameter.
            val response = getApi().getPage(link, originalLink.referer).execute()
            // URL of the request that was finally made, used as referer
            val referer = response.raw().request.url.toString()
            val body = response.body()!!.string()

            // The sources are hidden in packed eval(function(...)) scripts
            val matcher = Pattern.compile("eval\\(function\\(.+").matcher(body)
            val bodyEval = StringBuilder()
            while (matcher.find()) {
                val group = matcher.group()
                val someDecoder = ScriptUnpacker(group).unpack()
                bodyEval.append(someDecoder)
            }
            Logger.debug("UPSTREAM", bodyEval.toString())
            // Only `file:` is quoted here. A `label:` key or any other bare key would make
            // `JSONArray` throw.
            val jsSources = findGroup(bodyEval.toString(), "sources:(\\[[^\\[]+\\])", 1, "")
                .replace("file:", "\"file\":")
                .trim()
            val jsonArray = JSONArray(jsSources)
            val list = arrayListOf<LinkPlay>()
            val total = jsonArray.length()
            for (i in 0 until total) {
                val source = jsonArray.getJSONObject(i)
                val file = source.getString("file")
                // Any URL containing `m3u8` is treated as a master playlist and replaced by its
                // variants, not kept itself.
                if (file.contains("m3u8")) {
                    val m3u8Body = getApi().getPage(file, referer).execute()
                    // Group 1 is the height from `WxH`, and group 2 is the next line. For example,
                    // `#EXT-X-STREAM-INF:BANDWIDTH=1,RESOLUTION=1280x720,CODECS="x"` followed by
                    // `v720.m3u8` gives quality 720 and link `v720.m3u8`. At least one character
                    // must follow the height on that line.
                    val qualityPattern = Pattern.compile("#EXT-X-STREAM-INF.+\\d+x(\\d+).+\\n(.+)")
                    val m3u8Response = m3u8Body.body()!!
                    val matcher2 = qualityPattern.matcher(m3u8Response.string())
                    while (matcher2.find()) {
                        val quality = matcher2.group(1)
                        val linkHlsFile = matcher2.group(2)
                        // Each variant keeps the dub flag and label of the incoming link.
                        list.add(
                            LinkPlay(
                                link = linkHlsFile,
                                label = label,
                                quality = Integer.parseInt(quality),
                                referer = referer,
                                isDub = originalLink.isDub
                            )
                        )
                    }
                } else {
                    // Direct files get no quality value.
                    list.add(
                        LinkPlay(
                            link = file,
                            label = label,
                            referer = referer,
                            isDub = originalLink.isDub
                        )
                    )
                }
            }
            // Reached only if every playlist fetch and parse succeeded.
            emitter.onNext(list)
        } catch (e: Exception) {
            Logger.error(e)
        }
        emitter.onComplete()
    }

    @Synchronized
    fun getApi(): Api {
        if (cachedApi == null) {
            val builder = OkHttpClient.Builder()
            builder.addInterceptor(BaseUrlInterceptor("https://upstream.to", false))
            builder.addInterceptor(RefererInterceptor("https://upstream.to"))

            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.NONE
            builder.addInterceptor(logging)
            cachedApi = Retrofit.Builder()
                .baseUrl("https://upstream.to")
                .addConverterFactory(JsonConverterFactory.create())
                .client(builder.build())
                .build()
                .create(Api::class.java)
        }
        return cachedApi!!
    }

    interface Api {


        @GET
        fun getPage(@Url link: String, @Header("Referer") referer: String): Call<ResponseBody>
    }
}
