/*
 * Extracts direct video links from an embed page. parseLinks rewrites the link to an
 * /embed-<id>.html URL, fetches it, unpacks the eval script and reads its sources array. If none
 * is found, the script is decoded, unescaped and searched again. Each source becomes a LinkPlay
 * with the original label, quality and subtitle and the embed URL as referer. The callback gets it
 * on the main thread.
 */
package xyz.pridatra.esp.anime.api.providers

import okhttp3.logging.HttpLoggingInterceptor
import org.apache.commons.lang3.StringEscapeUtils
import org.json.JSONArray
import unnamed.BaseUrlInterceptor
import unnamed.LinkCallback
import unnamed.Logger
import unnamed.RefererInterceptor
import unnamed.Unpacker
import retrofit2.http.Url
import unnamed.findGroup
import unnamed.findMatch
import io.reactivex.Observable
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import unnamed.JsonConverterFactory
import retrofit2.Call
import io.reactivex.android.schedulers.AndroidSchedulers
import retrofit2.http.GET
import io.reactivex.schedulers.Schedulers
import retrofit2.Retrofit
import xyz.pridatra.esp.anime.model.LinkPlay

object Files {

    private lateinit var api: FilesApi
    /**
     * Builds the client on first call under the object's lock; later calls reuse it.
     */
    @Synchronized
    fun getApi(): FilesApi {
        if(!Files::api.isInitialized)
            Files::api.set(
                    Retrofit.Builder().baseUrl("https://files.im")
                            .client(OkHttpClient.Builder()
                                    .addInterceptor(BaseUrlInterceptor("https://files.im"))
                                    .addInterceptor(RefererInterceptor("https://files.im"))
                                    .addInterceptor(HttpLoggingInterceptor().apply { setLevel(HttpLoggingInterceptor.Level.NONE) })
                                    .build())
                            .addConverterFactory(JsonConverterFactory.create())
                            .build().create(FilesApi::class.java)
            )
        return api
    }
    fun parseLinks(original: LinkPlay, callback: LinkCallback) {
        val link = original.link
        val label = original.label
        val subtitle = original.subtitle

        Observable.create<List<LinkPlay>> { emitter ->
            try {
                var url = link
                if (!link.endsWith(".html")){
                    val id = link.findGroup("\\/([^\\/]+)$", 1)
                    url = link.findMatch("https?:\\/\\/[^\\/]+")+"/embed-"+id+".html"
                }
                // Retrofit returns a null body for error status codes, so body()!! throws into the
                // catch.
                val doc = getApi().getPage(url).execute()
                val eval = doc.body()!!.string().findMatch("eval\\(function.+")
                if (eval.isNotEmpty()){
                    val unpack = Unpacker(eval).unpack()
                    // The greedy ".+" starts the group at the last "[" on the line that a later
                    // "]" closes. For "sources:[{file:"a.mp4"}]" that is the whole array.
                    var sourcesArr = unpack.findGroup("sources.+(\\[.+\\])", 1, "")
                    if (sourcesArr.isEmpty()) {
                        //no sources in the unpacked script, so try to decode it
                        val decodedScript = StringEscapeUtils.unescapeJava(decodeScripts(unpack))
                        Logger.log("FILES", decodedScript)
                        sourcesArr = decodedScript.findGroup("sources.+(\\[.+\\])", 1, "")
                    }

                    // If sourcesArr is still empty, JSONArray throws a JSONException, which the
                    // catch logs.
                    val sources = JSONArray(sourcesArr)
                    val links = mutableListOf<LinkPlay>()
                    for (i in 0 until sources.length()){
                        val g = sources.getJSONObject(i)
                        // Entries differ only in file; quality comes from original, not the
                        // stream.
                        links.add(LinkPlay(g.getString("file"), label, original.quality, referer = url, subtitle = subtitle))
                    }
                    // onNext runs only when parsing succeeds. Otherwise only onComplete fires and
                    // callback.onLinks is not called.
                    emitter.onNext(links)
                }
            }catch (e: Exception){
                Logger.logException(e)
            }
            emitter.onComplete()
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    callback.onLinks(it)
                }, {
                    Logger.logException(Exception(it))
                })


    }

    interface FilesApi {
        /**
         * Returns the raw body so parseLinks can search the page text with regexes.
         */
        @GET
        fun getPage(@Url url: String):Call<ResponseBody>
    }
}
