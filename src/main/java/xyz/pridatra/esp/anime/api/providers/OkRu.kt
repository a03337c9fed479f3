/*
 * Fetches an ok.ru embed page, reads the HTML-escaped JSON in the data-options attribute of the
 * OKVideo div, and turns each entry of its nested videos array into a LinkPlay whose quality is a
 * height mapped from the entry's name. loadLinks runs emitLinks on an RxJava io thread and hands
 * the list to the callback on the Android main thread. getApi builds one shared Retrofit client on
 * first use, and its interceptors get the same userAgent value that is stored in every LinkPlay.
 * When any step fails, the error is logged and the stream completes without a list, so the
 * callback is not called.
 */
package xyz.pridatra.esp.anime.api.providers

import android.annotation.SuppressLint
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import org.apache.commons.lang3.StringEscapeUtils
import org.json.JSONObject
import org.jsoup.Jsoup
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Url
import unnamed.BaseUrlInterceptor
import unnamed.LinkCallback
import unnamed.Logger
import unnamed.RefererInterceptor
import unnamed.UserAgents
import unnamed.JsonConverterFactory
import xyz.pridatra.esp.anime.model.LinkPlay

object OkRu {

    /**
     * Cached service, created on the first getApi call and reused afterwards; it is read and
     * written only inside the synchronized getApi.
     */
    private var api: OkRuApi?=null



    @SuppressLint("CheckResult")
    fun loadLinks(linkEmbed     : String,
                   label         : String,
                   callback      : LinkCallback
    ){
        // emitLinks catches its own exceptions and always completes, so a failed page produces no
        // onNext rather than an error.
        Observable.create<List<LinkPlay>> { emitter -> emitLinks(linkEmbed, label, emitter) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    callback.onLinks(it)
                },{
                    Logger.log(Exception(it))
                })
    }

    private fun emitLinks(linkEmbed: String, label: String,
                          emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            // execute() blocks, which is acceptable only because this runs on the io scheduler;
            // body() is null for a non-success response, and the !! then throws into the catch
            // below.
            val htmlresponse= getApi().fetchUrl(linkEmbed).execute().body()!!
            val doc= Jsoup.parse(htmlresponse.string())
            // If no div matches, the attribute read yields nothing parseable and the JSONObject
            // constructor throws, which the catch handles.
            val json= StringEscapeUtils.unescapeHtml4(doc.select("div[data-module=OKVideo]").attr("data-options"))
            val data= JSONObject(json)
            val flashvars= data.getJSONObject("flashvars")
            // metadata is a JSON document stored as a string inside flashvars, so it has to be
            // parsed a second time.
            val metadata= flashvars.getString("metadata")
            val jsonObj= JSONObject(metadata)
            val videos= jsonObj.getJSONArray("videos")
            val links= ArrayList<LinkPlay>()
            for (i in 0 until videos.length()){
                val video= videos.getJSONObject(i)
                val name= video.getString("name")
                val videoUrl= video.getString("url")
                val quality: Int
                // For example "hd" gives 720 and "sd" gives 480; "mobile" and "lowest" both give
                // 240, and any unrecognised name falls back to 720.
                quality=when{
                    name=="full" -> 1080
                    name=="hd" -> 720
                    name=="sd" -> 480
                    name=="low" -> 320
                    name=="mobile" -> 240
                    name=="lowest" -> 240
                    else -> 720
                }
                // The referer and the same userAgent are kept with the link so the player can
                // repeat the headers used to fetch the page.
                links.add(
                        LinkPlay(videoUrl,quality=quality, label = label,
                                origin = linkEmbed,
                                referer = "https://ok.ru", userAgent = userAgent)
                )
            }
            // Reached only if every entry parsed; a single missing key in any video drops the
            // whole list.
            emitter.onNext(links)
        } catch (e: Exception){ Logger.log(e) }
        emitter.onComplete()
    }

    /**
     * Synchronized so two threads calling at once cannot both build a client and overwrite api.
     */
    @Synchronized
    fun getApi(): OkRuApi {
        if (api==null) {

            val clienBuilder= OkHttpClient.Builder()

            //ADD INTERCEPTOR BASEURL
            clienBuilder.addInterceptor(BaseUrlInterceptor("https://ok.ru", userAgent))
            //ADD INTERCEPTOR REFERER
            clienBuilder.addInterceptor(RefererInterceptor("https://ok.ru"))
            // BUILD LOG INTERCEPTOR
            val logger= HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE }
            // With level NONE the logging interceptor records nothing.
            clienBuilder.addInterceptor(logger)

            val retrofit= Retrofit.Builder()
                    .baseUrl("https://ok.ru")
                    .addConverterFactory(JsonConverterFactory.create())
                    .client(clienBuilder.build())
                    .build()
            api= retrofit.create(OkRuApi::class.java)
        }
        return api!!
    }

    /**
     * Chosen once, on first access, so getApi's interceptor and every LinkPlay share one value for
     * the life of the process.
     */
    val userAgent: String by lazy { UserAgents.random(false) }

    interface OkRuApi{

        @GET
        fun fetchUrl(@Url url: String
        ): Call<ResponseBody>

    }



}
