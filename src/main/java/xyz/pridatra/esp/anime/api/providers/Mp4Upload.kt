/*
 * Resolves an Mp4Upload page into a single direct MP4 link. parseLink runs fetchLinks on the IO
 * scheduler and passes its list to the callback on the main thread. fetchLinks first turns the
 * input into an embed URL and fetches it through the cached Mp4UploadApi. It then unpacks the
 * packed script and picks out a video.mp4 URL. The list holds one LinkPlay or none, and a failure
 * is logged and still ends in an empty list.
 */
package xyz.pridatra.esp.anime.api.providers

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
import unnamed.findGroup
import unnamed.findMatch
import okhttp3.logging.HttpLoggingInterceptor
import xyz.pridatra.esp.anime.model.LinkPlay

object Mp4Upload {
        private var api : Mp4UploadApi? = null

        interface Mp4UploadApi {

            @GET
            fun fetchPage(@Url url: String) : Call<ResponseBody>
        }

        /**
         * Lazily builds the client once under a lock; every later call reuses it.
         */
        @Synchronized
        fun getApi() : Mp4UploadApi {
            if (api != null) return api!!


            val builder = OkHttpClient.Builder()
            builder.addInterceptor(BaseUrlInterceptor("https://www.mp4upload.com"))
            builder.addInterceptor(RefererInterceptor("https://www.mp4upload.com"))
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.NONE
            builder.addInterceptor(logging)
            val retrofit = Retrofit.Builder().baseUrl("https://www.mp4upload.com")
                .addConverterFactory(JsonConverterFactory.create())
                .client(builder.build())
                .build()

            api = retrofit.create(Mp4UploadApi::class.java)
            return api!!
        }

        private fun fetchLinks(url: String, label: String,quality: Int, isDub: Boolean, emitter: Emitter<List<LinkPlay>>) {
            var links = emptyList<LinkPlay>()
            try {
                // A URL that already contains html is used unchanged; otherwise the id is the
                // first run of five or more non-dot characters after a slash, so a segment
                // abcde12345 yields embed-abcde12345.html.
                val embedLink =  if (url.contains("html")) {
                    url
                } else {
                    "https://www.mp4upload.com/embed-${url.findGroup("\\/([^\\.]{5,})", 1)}.html"
                }
                // The non-null assertion throws on a missing body, and the catch turns that into
                // an empty result.
                val body = getApi().fetchPage(embedLink).execute().body()!!
                val jsString = body.string().findMatch("eval\\(.+")
                if (jsString.isNotEmpty()) {
                    val jsUnpack = JsUnpacker(jsString).unpack()
                    if (jsUnpack != null) {
                        // Takes the first http or https URL that ends in video.mp4 and contains no
                        // double quote.
                        val link = jsUnpack.findMatch("https?[^\\\"]+video\\.mp4")
                        if (link.isNotEmpty()) {
                            // When no link is found the list stays empty.
                            links = listOf(LinkPlay(link, label, quality, referer = url, isDub = isDub))
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.e(e)
            }
            // One emission per call, whether the fetch succeeded or an exception was caught.
            emitter.onNext(links)
            emitter.onComplete()
        }

        /**
         * An error from the chain is only logged, so the callback is not called in that case.
         */
        fun parseLink(link: String, label: String,quality: Int, isDub: Boolean, callback: LinkCallback) {
            Observable.create<List<LinkPlay>> { emitter ->
                fetchLinks(link, label, quality, isDub, emitter)
            }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    callback.onResult(it)
                }, {
                    Logger.e(Exception(it))
                })
        }
}
