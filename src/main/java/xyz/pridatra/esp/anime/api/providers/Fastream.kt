/*
 * Resolves a fastream embed link into HLS variants. parseLinks rebuilds an embed URL from the
 * link's id and fetches it with the original link as referer. It unpacks the page script and reads
 * the sources array. Each m3u8 playlist is fetched with the embed URL as referer, and each variant
 * becomes a LinkPlay with its height. Results reach the callback on the main thread.
 */
package xyz.pridatra.esp.anime.api.providers

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import java.util.regex.Pattern
import unnamed.BaseUrlInterceptor
import unnamed.LinkCallback
import unnamed.Logger
import unnamed.RefererInterceptor
import unnamed.Unpacker
import retrofit2.http.Url
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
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

object Fastream {

    private lateinit var api: FastreamApi
    /**
     * Creates the client once under the object's lock and returns the cached one afterwards.
     */
    @Synchronized
    fun getApi(): FastreamApi {
        if(!Fastream::api.isInitialized)
            Fastream::api.set(
                Retrofit.Builder().baseUrl("https://fastream.to")
                    .client(OkHttpClient.Builder()
                        .addInterceptor(BaseUrlInterceptor("https://fastream.to"))
                        .addInterceptor(RefererInterceptor("https://fastream.to"))
                        .addInterceptor(HttpLoggingInterceptor().apply { setLevel(HttpLoggingInterceptor.Level.NONE) })
                        .build())
                    .addConverterFactory(JsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build().create(FastreamApi::class.java)
            )
        return api
    }

    fun parseLinks(linkEmbed: String, label: String, callback: LinkCallback)  {
        val links = Observable.create<List<LinkPlay>> { emitter ->
            val links = mutableListOf<LinkPlay>()
            try {
                val id = linkEmbed.findGroup("(emb\\.html\\?|embed-)([^\\.=&]+)", 2)
                // For that id this appends "/embed-abc123.html?auto=1&referer=" to
                // extractBaseUrl's result.
                val url = linkEmbed.extractBaseUrl().plus("/embed-").plus(id).plus(".html?auto=1&referer=")
                val page = getApi().getPage(url, linkEmbed).executeText()
                // Only a script beginning "eval(function(p,a,c,k,e,d)" qualifies; without one an
                // empty list is emitted.
                val eval = page.findMatch("eval\\(function\\(p,a,c,k,e,d\\).+")
                if (eval.isNotEmpty()){
                    val unpack = Unpacker(eval).unpack()
                    // Quoting both bare keys lets JSONArray parse the text. The character class
                    // ends the group at the first "]" and rules out nested "[".
                    val sourcesSource = unpack.findGroup("sources:\\s?(\\[[^\\[\\]]+\\])", 1).replace("file:", "\"file\":").replace("type:", "\"type\":")
                    val sources = JSONArray(sourcesSource)
                    for (i in 0 until sources.length()){
                        val source = sources.getJSONObject(i)
                        val link = source.getString("file")
                        // Sources without "m3u8" in their URL produce no links.
                        if (link.contains("m3u8")){
                            //get quality
                            val pattern = Pattern.compile("#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+).*\\n(.+)")
                            val matcher = pattern.matcher(getApi().getPage(link, url).executeText())
                            while (matcher.find()){
                                // Each variant URI is resolved against the playlist URL.
                                val m3u8 = link.toHttpUrl().resolve(matcher.group(2))!!.toString()
                                val q = matcher.group(1).toInt()
                                links.add(LinkPlay(m3u8, label, quality = q, referer = url))
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.logException(e)
            }
            emitter.onNext(links)
            emitter.onComplete()
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

        // The second lambda is empty, so errors arriving here are dropped.
        links.subscribe({
            callback.onLinks(it)
        }, {

        })
    }

    interface FastreamApi {
        @GET
        fun getPage(@Url url: String, @Header("Referer")referer: String): Call<ResponseBody>
    }

}
