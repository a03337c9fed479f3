/*
 * Turns an embedwish embed link into stream links: parseLink fetches the page on an IO thread,
 * unpacks its eval script and reads the sources array. It then downloads each listed playlist and
 * adds one LinkPlay per variant. The list reaches the callback on the main thread, even when a
 * failure left it empty.
 */
package xyz.pridatra.esp.anime.api.providers

import android.util.Log
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import java.util.regex.Pattern
import unnamed.AnimeApiClients
import unnamed.BaseUrlInterceptor
import unnamed.LinkCallback
import unnamed.Logger
import unnamed.RefererInterceptor
import unnamed.Unpacker
import retrofit2.http.Url
import unnamed.executeText
import unnamed.extractBaseUrl
import unnamed.findGroup
import unnamed.findMatch
import io.reactivex.Observable
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import unnamed.JsonConverterFactory
import retrofit2.Call
import io.reactivex.android.schedulers.AndroidSchedulers
import retrofit2.http.GET
import retrofit2.http.Header
import io.reactivex.schedulers.Schedulers
import retrofit2.Retrofit
import xyz.pridatra.esp.anime.model.LinkPlay

object Embedwish {

    private val tag = "Embedwish_T"
    private lateinit var api: EmbedwishApi
    /**
     * Builds the client on first call only; synchronized so concurrent first calls cannot create
     * two.
     */
    @Synchronized
    fun getApi(): EmbedwishApi {
        if(!Embedwish::api.isInitialized)
            Embedwish::api.set(
                    Retrofit.Builder().baseUrl("https://embedwish.com/")
                            .client(OkHttpClient.Builder()
                                    .addInterceptor(BaseUrlInterceptor("https://embedwish.com/"))
                                    .addInterceptor(RefererInterceptor("https://embedwish.com/"))
                                    .addInterceptor(HttpLoggingInterceptor().apply { setLevel(HttpLoggingInterceptor.Level.NONE) })
                                    .build())
                            .addConverterFactory(JsonConverterFactory.create())
                            .build().create(EmbedwishApi::class.java)
            )

        return Embedwish.api
    }
    fun parseLink(originalLink: LinkPlay, callback: LinkCallback) {
        // The Observable subscribes on Schedulers.io() and observes on the main thread, so the
        // network calls stay off the UI thread while callback.onLinks runs on it.
        val links = Observable.create<List<LinkPlay>> { emitter ->
            val links = mutableListOf<LinkPlay>()
            try {
                val url = originalLink.link
                Log.d(tag, "parseLink: url $url")
                val page = getApi().getPage(url).executeText()
                // Takes everything from "eval(" to the end of that line as the packed script.
                val eval = page.findMatch("eval\\(.+")
                Log.d(tag, "parseLink: eval $eval")
                if (eval.isNotEmpty()){
                    //unpack eval
                    val unpack = Unpacker(eval).unpack()
                    Log.d(tag, "parseLink: unpack $unpack")
                    if (unpack.isNotEmpty()) {
                        val sourcesSource = unpack.findGroup("sources:(\\[[^\\]]+\\])", 1)
                        // The array uses bare JavaScript keys, so quoting file lets JSONArray
                        // parse it: [{file:"a.m3u8"}] becomes [{"file":"a.m3u8"}].
                        val source = sourcesSource.replace("file:", "\"file\":")
                        val arr = JSONArray(source)
                        Log.d(tag, "parseLink: arr $arr")
                        for (i in 0 until arr.length()) {
                            val link = arr.getJSONObject(i).getString("file")
                            // This fetch sends getPage's default referer, while the emitted links
                            // carry the embed url as referer.
                            val text = getApi().getPage(link).executeText()
                            // Group 1 is the height and group 2 the URI on the next line:
                            // "RESOLUTION=1280x720" followed by "v720.m3u8" gives quality 720 and
                            // linkEx "v720.m3u8".
                            val pattern = Pattern.compile("#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+).*\\n(.+)")
                            val matcher = pattern.matcher(text)
                            while (matcher.find()){
                                var linkEx = matcher.group(2)
                                val quality = matcher.group(1).toInt()
                                if (!linkEx.startsWith("http")){
                                    linkEx = if(!linkEx.startsWith("/")){
                                        val link = link.findMatch("http.+\\/")
                                        link+linkEx
                                    }else {
                                        link.extractBaseUrl()+linkEx
                                    }
                                }

                                links.add(LinkPlay(linkEx, originalLink.label, quality, referer = url, isDub = originalLink.isDub))
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // An exception stops parsing but still falls through to onNext, so links found
                // before it are emitted.
                Logger.logException(e)
            }
            emitter.onNext(links)
            emitter.onComplete()
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

        links.subscribe({
            callback.onLinks(it)
        }, {
            Logger.logException(Exception(it))
        })
    }

    interface EmbedwishApi {
        /**
         * Both calls in parseLink pass only the URL, so the referer is always mundoDonghuaUrl.
         */
        @GET
        fun getPage(@Url url: String, @Header("referer") referer: String = AnimeApiClients.mundoDonghuaUrl):Call<ResponseBody>
    }
}
