/*
 * Scrapes a playhide.online embed page for eval(...) scripts, unpacks each one, reads its sources
 * array, and for every source whose URL contains m3u8 fetches that HLS master playlist, with the
 * embed page as Referer, turning its variants into LinkPlay items. emitLinks calls onNext once per
 * m3u8 source, so one loadLinks call can reach the callback several times, or not at all if no
 * source matches. On an exception the error is logged, an empty list is emitted after any earlier
 * lists, and the stream completes. getApi builds one shared Retrofit client on first use.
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
import org.json.JSONArray
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Url
import unnamed.BaseUrlInterceptor
import unnamed.LinkCallback
import unnamed.Logger
import unnamed.PackerUnpacker
import unnamed.RefererInterceptor
import unnamed.ResponseText
import unnamed.findGroup
import unnamed.JsonConverterFactory
import xyz.pridatra.esp.anime.model.LinkPlay
import java.util.regex.Pattern

object Playhide {

    /**
     * Cached service, created lazily by the synchronized getApi.
     */
    private var api: PlayhideApi?=null


    fun loadLinks(linkEmbed     : String,
                   label         : String,
                   isDub         : Boolean,
                   callback      : LinkCallback
    ){
        // isDub is passed through unchanged and set on every link built from this page.
        Observable.create<List<LinkPlay>> { emitter -> emitLinks(linkEmbed, label, isDub ,emitter) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    callback.onLinks(it)
                },{
                    Logger.log(Exception(it))
                })
    }

    private fun emitLinks(linkEmbed: String, label: String, isDub:Boolean,
                          emitter: ObservableEmitter<List<LinkPlay>>) {

        try {
            val htmlResponse= getApi().fetchUrl(linkEmbed).execute().body()!!.string()
            // Since . does not cross line breaks, each match runs from eval( to the end of its
            // line, so a packed script must sit on one line to be captured whole.
            val matcher= "eval\\(.+".toPattern().matcher(htmlResponse)
            while (matcher.find()){

                val packer= matcher.group()
                if (packer.isNotEmpty()){
                    val jsFile= PackerUnpacker(packer).unpack()
                    // The captured group runs from [ to the first ], so a source containing a ]
                    // inside a string would be cut short and fail to parse.
                    if (jsFile.isNotEmpty() && jsFile.findGroup("sources:(\\[[^\\]]+\\])",1).isNotEmpty()) {
                        val videoJson= jsFile.findGroup("sources:(\\[[^\\]]+\\])",1)
                                .replace("file:","\"file\":")
                        val videoLinks= JSONArray(videoJson)
                        for (i in 0 until videoLinks.length()){
                            val video= videoLinks.getJSONObject(i)
                            val videoUrl= video.getString("file")
                            // Sources that are not m3u8 playlists are skipped and produce no
                            // emission.
                            if (videoUrl.contains("m3u8")){
                                // A fresh list per source, so each emission holds only that
                                // playlist's variants.
                                val links= ArrayList<LinkPlay>()
                                val m3uResponse= ResponseText.readText(getApi().fetchWithReferer(videoUrl, linkEmbed))
                                val qualityregex= Pattern.compile("#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+).*\\n(.+)")
                                // This inner matcher shadows the outer one; the outer loop keeps
                                // its own matcher and resumes after this playlist is read.
                                val matcher= qualityregex.matcher(m3uResponse)
                                while (matcher.find()){
                                    val quality= Integer.parseInt(matcher.group(1))
                                    // Resolved against videoUrl, the master playlist's URL, so a
                                    // relative variant path like 720/index.m3u8 becomes a sibling
                                    // of the master file.
                                    val linkUrl= videoUrl.toHttpUrl().resolve(matcher.group(2))!!.toString()
                                    links.add(LinkPlay(linkUrl, quality=quality, label = label,
                                            origin = linkEmbed, isDub = isDub ))
                                }
                                // May emit an empty list when the playlist has no variant with a
                                // RESOLUTION attribute.
                                emitter.onNext(links)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception){ Logger.log(e); emitter.onNext(emptyList()) }
        // Reached after the catch as well, so a failure ends the stream normally, with an empty
        // list, instead of signalling an error.
        emitter.onComplete()

    }

    /**
     * Synchronized so concurrent first calls build only one client.
     */
    @Synchronized
    fun getApi(): PlayhideApi {
        if (api==null) {

            val clienBuilder= OkHttpClient.Builder()

            //ADD INTERCEPTOR BASEURL
            clienBuilder.addInterceptor(BaseUrlInterceptor("https://playhide.online"))
            //ADD INTERCEPTOR REFERER
            clienBuilder.addInterceptor(RefererInterceptor("https://playhide.online"))
            // BUILD LOG INTERCEPTOR
            val logger= HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE }
            clienBuilder.addInterceptor(logger)

            val retrofit= Retrofit.Builder()
                    .baseUrl("https://playhide.online")
                    .addConverterFactory(JsonConverterFactory.create())
                    .client(clienBuilder.build())
                    .build()
            api= retrofit.create(PlayhideApi::class.java)
        }
        return api!!
    }


    interface PlayhideApi{

        @GET
        fun fetchUrl(@Url url: String
        ): Call<ResponseBody>

        /**
         * Same request as fetchUrl but with a per-call Referer header, used for the playlist
         * fetch.
         */
        @GET
        fun fetchWithReferer(@Url url: String,
                             @retrofit2.http.Header("Referer") referer: String
        ): Call<ResponseBody>

    }

}
