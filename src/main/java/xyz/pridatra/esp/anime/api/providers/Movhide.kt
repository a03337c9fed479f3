/*
 * Turns a Movhide embed page into playable stream links, one for each HLS variant found. parseLink
 * runs fetchLinks on the IO scheduler and hands the resulting list to the callback on the Android
 * main thread. fetchLinks loads the embed page through the cached MovhideApi, unpacks its
 * eval-packed script and reads the sources array. It then loads each source's master playlist and
 * turns every stream entry into a LinkPlay. A caught exception is only logged, and the links
 * gathered so far are still emitted.
 */
package xyz.pridatra.esp.anime.api.providers

import java.util.regex.Pattern
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import io.reactivex.android.schedulers.AndroidSchedulers
import unnamed.BaseUrlInterceptor
import retrofit2.Call
import io.reactivex.Emitter
import retrofit2.http.GET
import okhttp3.ResponseBody
import unnamed.JsUnpacker
import unnamed.JsonConverterFactory
import unnamed.LinkCallback
import unnamed.Logger
import io.reactivex.Observable
import okhttp3.OkHttpClient
import unnamed.RefererInterceptor
import retrofit2.Retrofit
import io.reactivex.schedulers.Schedulers
import retrofit2.http.Url
import unnamed.extractBaseUrl
import unnamed.findGroup
import unnamed.findMatch
import unnamed.read
import xyz.pridatra.esp.anime.model.LinkPlay

object Movhide {

    /**
     * Cached client; it stays null until getApi first builds it.
     */
    private var api : MovhideApi? = null

    interface MovhideApi {

        @GET
        fun fetchPage(@Url url: String) : Call<ResponseBody>
    }

    /**
     * Synchronized, so concurrent first calls build one client; every later call returns the
     * cached instance.
     */
    @Synchronized
    fun getApi() : MovhideApi{
        if (api != null) return api!!


        val builder = OkHttpClient.Builder()
        builder.addInterceptor(BaseUrlInterceptor("https://movhide.pro"))
        builder.addInterceptor(RefererInterceptor("https://movhide.pro"))
        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.NONE
        builder.addInterceptor(logging)
        val retrofit = Retrofit.Builder().baseUrl("https://movhide.pro")
            .addConverterFactory(JsonConverterFactory.create())
            .client(builder.build())
            .build()

        api = retrofit.create(MovhideApi::class.java)
        return api!!
    }

    /**
     * Emits exactly one list and then completes, even after an exception, because the catch only
     * logs.
     */
    private fun fetchLinks(originalLink: LinkPlay, emitter: Emitter<List<LinkPlay>>) {
        val links = arrayListOf<LinkPlay>()
        try {

            val pageEmbed = originalLink.link
            val responseText = getApi().fetchPage(pageEmbed).read()
            // Takes the text from the first eval( to the end of its line; an empty match skips all
            // parsing and leaves the list empty.
            val jsCode = responseText.findMatch("eval\\(.+")
            if (jsCode.isNotEmpty()) {
                Logger.d("MOVHIDE", jsCode)
                val jsUnpacked = JsUnpacker(jsCode).unpack()
                if (jsUnpacked.isNotEmpty()) {
                    // Quote the "file" key so the JS sources array parses as JSON
                    val jsSrc = jsUnpacked.findGroup("sources:(\\[[^\\]]+\\])", 1).replace("file:", "\"file\":")
                    val jsArray = JSONArray(jsSrc)
                    Logger.d("MOVHIDE", jsArray.toString())
                    for (i in 0 until jsArray.length()) {
                        val link = jsArray.getJSONObject(i).getString("file")
                        // Variant streams of the master playlist: group 1 is the height, group 2 the stream URI
                        val pattern = Pattern.compile("#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+).*\\n(.+)")
                        val fetched = getApi().fetchPage(link).read()
                        val matcher = pattern.matcher(fetched)
                        while (matcher.find()) {
                            var li = matcher.group(2)
                            val quality = matcher.group(1).toInt()
                            // Resolve relative stream URIs against the master playlist URL
                            if (!li.startsWith("http")) {
                                // A bare file name is joined to the master URL up to its last
                                // slash, because the greedy match stops there, so it replaces the
                                // master playlist's file name; a path starting with a slash is
                                // joined to the base URL instead.
                                li = if (!li.startsWith("/")) {
                                    val url = link.findMatch("http.+\\/")
                                    "${url}${li}"
                                } else {
                                    val baseUrl = link.extractBaseUrl()
                                    "${baseUrl}${li}"
                                }
                            }
                            // Each variant keeps the source's label and dub flag, takes its height
                            // as quality and uses the embed page as referer.
                            links.add(LinkPlay(li, originalLink.label, quality, referer = pageEmbed, isDub = originalLink.isDub))
                        }

                    }
                }
            }
        } catch (e: Exception) {
            Logger.e(e)
        }
        // Also reached after a caught exception, so partial results are still delivered.
        emitter.onNext(links)
        emitter.onComplete()
    }

    /**
     * The subscription is not kept; an error from the chain is only logged, and the callback is
     * then not called.
     */
    fun parseLink(originalLink: LinkPlay, callback: LinkCallback) {
        Observable.create<List<LinkPlay>> { emitter ->
            fetchLinks(originalLink, emitter)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                callback.onResult(it)
            },{
                Logger.e(Exception(it))
            })
    }
}
