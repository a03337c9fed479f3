/*
 * Turns a page link into playable LinkPlay entries. It fetches the page, pulls the script's
 * sources object out of the HTML, rewrites it into JSON and reads its hls and mp4 entries.
 * parseLinks is the entry point: it runs buildLinks on an io thread and hands the resulting list
 * to the LinkCallback on the main thread. Each of the two hosts has its own Retrofit service,
 * built lazily, cached in this object and shared across calls. When the first page yields no
 * parsable sources, buildLinks follows a URL embedded in that page and repeats the same parsing on
 * the second host's response.
 */
package xyz.pridatra.esp.anime.api.providers

import android.annotation.SuppressLint
import android.util.Base64
import android.util.Log
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Url
import io.reactivex.android.schedulers.AndroidSchedulers
import unnamed.BaseUrlInterceptor
import unnamed.JsonConverterFactory
import unnamed.LinkCallback
import unnamed.Logger
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import unnamed.RefererInterceptor
import io.reactivex.schedulers.Schedulers
import unnamed.findGroup
import unnamed.parseQuality
import xyz.pridatra.esp.anime.model.LinkPlay

object Voe {

    private const val tag = "Voe_T"

    private var api: VoeApi? = null

    /**
     * Synchronized so that two io threads calling at once build only one client, and later calls
     * reuse the cached service; the logging interceptor is set to NONE, so it records nothing.
     */
    @Synchronized
    fun getApi(): VoeApi {
        if (api == null) {
            val client = OkHttpClient.Builder()
            client.addInterceptor(BaseUrlInterceptor("https://voe.sx"))
            client.addInterceptor(RefererInterceptor("https://voe.sx"))

            val logging = HttpLoggingInterceptor()
            logging.setLevel(HttpLoggingInterceptor.Level.NONE)
            client.addInterceptor(logging)

            val retrofit: Retrofit = Retrofit.Builder()
                .baseUrl("https://voe.sx")
                .addConverterFactory(JsonConverterFactory.create())
                .client(client.build())
                .build()

            api = retrofit.create(VoeApi::class.java)
        }
        return api!!
    }

    private var evelynApi: VoeEvelynApi? = null

    /**
     * Same lazy, synchronized construction as getApi, but for the second host reached by the
     * fallback in buildLinks; its service is cached separately.
     */
    @Synchronized
    fun getEvelynApi(): VoeEvelynApi {
        if (evelynApi == null) {
            val client = OkHttpClient.Builder()
            client.addInterceptor(BaseUrlInterceptor("https://evelynthankregion.com/"))
            client.addInterceptor(RefererInterceptor("https://evelynthankregion.com/"))

            val logging = HttpLoggingInterceptor()
            logging.setLevel(HttpLoggingInterceptor.Level.NONE)
            client.addInterceptor(logging)

            val retrofit: Retrofit = Retrofit.Builder()
                .baseUrl("https://evelynthankregion.com/")
                .addConverterFactory(JsonConverterFactory.create())
                .client(client.build())
                .build()

            evelynApi = retrofit.create(VoeEvelynApi::class.java)
        }
        return evelynApi!!
    }

    /**
     * The link's own URL is both the page fetched and the referer stored on every produced link,
     * while originalLink.referer is only sent as the Referer header of the requests. Failures are
     * logged and swallowed, so the emitter receives a list, possibly empty, followed by
     * completion.
     */
    private fun buildLinks(originalLink: LinkPlay, emitter: ObservableEmitter<List<LinkPlay>>) {
        val links = ArrayList<LinkPlay>()
        val url = originalLink.link
        val label = originalLink.label
        val referer = url
        // Used whenever the sources object has no video_height key.
        val defaultQuality = 720

        try {
            // The blocking execute runs on the io thread chosen in parseLinks; a null body makes
            // the !! throw, which lands in the outer catch and leaves the list empty.
            val body: String = getApi().fetchPage(referer, originalLink.referer).execute().body()!!.string()
            var sources: String

            try {
                // Takes group 1 of the first brace-delimited block after the word sources, then
                // the three replacements turn the script literal into JSON, for example {'hls':
                // 'x', 'video_height': 720,} becomes {"hls":"x","video_height":720}.
                sources = body.findGroup("sources[^\\{\\}]+(([^\\}]|\\n)+\\})", 1)
                sources = sources.replace("'", "\"")
                sources = sources.replace("""\n|\s|\t""".toRegex(), "")
                sources = sources.replace(",}", "}")

                val sourcesObj = JSONObject(sources)
                // parseQuality converts the height string to an Int; without the key the 720
                // default applies.
                val quality: Int = if (sourcesObj.has("video_height")) sourcesObj.getString("video_height").parseQuality() else defaultQuality

                if (sourcesObj.has("hls")) {
                    var file = sourcesObj.getString("hls")
                    // A value that does not contain "http" is treated as Base64 and decoded into
                    // the URL.
                    if (!file.contains("http")) {
                        file = decodeBase64(file)
                    }
                    links.add(LinkPlay(link = file, label = "$label[hls]", quality = quality, referer = referer, isDub = originalLink.isDub))
                }

                if (sourcesObj.has("mp4")) {
                    var file = sourcesObj.getString("mp4")
                    if (!file.contains("http")) {
                        file = decodeBase64(file)
                    }
                    links.add(LinkPlay(link = file, label = "$label[mp4]", quality = quality, referer = referer, isDub = originalLink.isDub))
                }

            } catch (e: Exception) {

                // The page embeds a redirect to a mirror host that carries the sources
                sources = body.substring(body.indexOf("https://"), body.indexOf("';"))
                val body2: String = getEvelynApi().fetchPage(sources, originalLink.referer).execute().body()!!.string()

                try {
                    // Same extraction and rewriting as the first attempt; here each found URL is
                    // also logged, and the links still carry the first page URL as referer.
                    sources = body2.findGroup("sources[^\\{\\}]+(([^\\}]|\\n)+\\})", 1)

                    sources = sources.replace("'", "\"")
                    sources = sources.replace("""\n|\s|\t""".toRegex(), "")
                    sources = sources.replace(",}", "}")

                    val sourcesObj = JSONObject(sources)
                    val quality: Int = if (sourcesObj.has("video_height")) sourcesObj.getString("video_height").parseQuality() else defaultQuality

                    if (sourcesObj.has("hls")) {
                        var file = sourcesObj.getString("hls")
                        if (!file.contains("http")) {
                            file = decodeBase64(file)
                        }
                        Log.d(tag, "parseLinks: hls $file")
                        links.add(LinkPlay(link = file, label = "$label[hls]", quality = quality, referer = referer, isDub = originalLink.isDub))
                    }

                    if (sourcesObj.has("mp4")) {
                        var file = sourcesObj.getString("mp4")
                        if (!file.contains("http")) {
                            file = decodeBase64(file)
                        }
                        Log.d(tag, "parseLinks: mp4 $file")
                        links.add(LinkPlay(link = file, label = "$label[mp4]", quality = quality, referer = referer, isDub = originalLink.isDub))
                    }


                } catch (e2: Exception) {
                    // A failure on the second page is only logged; links stays empty and emission
                    // below still happens.
                    Logger.log(e2)
                }

            }

        } catch (e: Exception) {
            Logger.log(e)
        }

        // Reached on every path, so a subscriber gets exactly one list and then completion.
        emitter.onNext(links)
        emitter.onComplete()
    }

    /**
     * Decodes with Base64.DEFAULT and reads the bytes as UTF-8. Malformed input makes
     * Base64.decode throw IllegalArgumentException, which is not caught here and reaches the
     * handler in buildLinks.
     */
    fun decodeBase64(coded: String): String {
        var bytes = ByteArray(0)
        try {
            bytes = Base64.decode(coded.toByteArray(Charset.forName("UTF-8")), Base64.DEFAULT)
        } catch (e: UnsupportedEncodingException) {
        }
        return String(bytes, Charsets.UTF_8)
    }

    interface VoeApi {
        @GET("")
        fun fetchPage(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>
    }

    interface VoeEvelynApi {
        @GET("")
        fun fetchPage(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>
    }

    /**
     * The Disposable returned by subscribe is dropped, hence the CheckResult suppression, so the
     * work cannot be cancelled. Errors reaching the error consumer are wrapped and logged, and the
     * callback is not invoked for them.
     */
    @SuppressLint("CheckResult")
    fun parseLinks(originalLink: LinkPlay, callback: LinkCallback) {
        Observable.create<List<LinkPlay>> { e -> buildLinks(originalLink, e) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { callback.onLinks(it) },
                { Logger.log(Exception(it)) }
            )
    }

}
