/*
 * Fetches an HLS master playlist from a given URL and returns one LinkPlay per variant stream,
 * taking the quality from the RESOLUTION height and resolving each variant URI against the
 * playlist's own URL. loadLinks runs parsePlaylist on an io thread and delivers its list to the
 * callback on the main thread. parsePlaylist catches its own exceptions and returns whatever links
 * it had gathered, possibly none, so the callback normally receives a list even when fetching or
 * parsing fails. getApi builds one shared Retrofit client, with openstream.io interceptors, on
 * first use.
 */
package xyz.pridatra.esp.anime.api.providers

import okhttp3.HttpUrl.Companion.toHttpUrl
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Url
import unnamed.BaseUrlInterceptor
import unnamed.LinkCallback
import unnamed.Logger
import unnamed.RefererInterceptor
import unnamed.JsonConverterFactory
import xyz.pridatra.esp.anime.model.LinkPlay
import java.util.regex.Pattern

object Openstream {

    /**
     * Cached service, created lazily by the synchronized getApi.
     */
    private var api: OpenstreamApi?=null

    fun loadLinks(linkEmbed     : String,
                   label         : String,
                   callback      : LinkCallback
    ){
        // The error handler is empty, so anything reaching it is dropped without logging.
        Observable.create<List<LinkPlay>> { emitter -> emitLinks(linkEmbed, label, emitter) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    callback.onLinks(it)
                },{

                })
    }

    private fun emitLinks(linkEmbed: String, label: String,
                          emitter: ObservableEmitter<List<LinkPlay>>) {
        // parsePlaylist blocks on the network, which is acceptable here because this runs on the
        // io scheduler.
        emitter.onNext(parsePlaylist(linkEmbed,label))
        emitter.onComplete()
    }




    /**
     * Synchronized so concurrent first calls build only one client.
     */
    @Synchronized
    fun getApi(): OpenstreamApi {
        if (api==null) {

            val clienBuilder= OkHttpClient.Builder()

            //ADD INTERCEPTOR BASEURL
            clienBuilder.addInterceptor(BaseUrlInterceptor("https://openstream.io"))
            //ADD INTERCEPTOR REFERER
            clienBuilder.addInterceptor(RefererInterceptor("https://openstream.io"))
            // BUILD LOG INTERCEPTOR
            val logger= HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE }
            clienBuilder.addInterceptor(logger)

            val retrofit= Retrofit.Builder()
                    .baseUrl("https://openstream.io")
                    .addConverterFactory(JsonConverterFactory.create())
                    .client(clienBuilder.build())
                    .build()
            api= retrofit.create(OpenstreamApi::class.java)
        }
        return api!!
    }

    interface OpenstreamApi{

        @GET("")
        fun fetchUrl(@Url url: String
        ): Call<ResponseBody>

    }


    /**
     * Also callable directly, but only off the main thread, since the request is executed
     * synchronously.
     */
    fun parsePlaylist(linkEmbed: String, label: String): List<LinkPlay>{

        // Created outside the try so links found before a failure are still returned.
        val links= ArrayList<LinkPlay>()
        try {

            // body() is null for a non-success response, and the !! then throws into the catch,
            // giving an empty result.
            val m3uResponse = getApi().fetchUrl(linkEmbed).execute().body()!!.string()
            // Group 1 is the height from RESOLUTION and group 2 is the next line. For example,
            // RESOLUTION=1280x720,CODECS=... followed by 720.m3u8 gives quality 720 and the URI
            // 720.m3u8. RESOLUTION may be the last attribute on its line.
            val qualityregex = Pattern.compile("#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+).*\\n(.+)")
            val matcher = qualityregex.matcher(m3uResponse)
            // Each match is one variant; variants without a RESOLUTION attribute are skipped, and
            // links keep the playlist's order.
            while (matcher.find()) {
                val quality = Integer.parseInt(matcher.group(1))
                // The URI is resolved against linkEmbed, the playlist's own URL.
                links.add(LinkPlay(linkEmbed.toHttpUrl().resolve(matcher.group(2))!!.toString(), label = label, quality = quality))
            }
        }catch (e: Exception){ Logger.log(e) }

        return links

    }

}
