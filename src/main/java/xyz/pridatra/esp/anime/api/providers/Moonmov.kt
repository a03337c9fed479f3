/*
 * Expands one LinkPlay pointing at an embed page into one LinkPlay per HLS variant behind it.
 * parseLink runs fetchLinks on the io scheduler and hands the single resulting list to the
 * callback on the Android main thread. fetchLinks loads the page through the cached MoonmovApi
 * from getApi, unpacks its eval( line and parses the sources array. It then fetches each source's
 * master playlist and turns every stream entry into a link carrying its height as quality and the
 * embed page as referer.
 */
package xyz.pridatra.esp.anime.api.providers

import java.util.regex.Matcher
import java.util.regex.Pattern

import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor

import org.json.JSONArray

import retrofit2.Call
import retrofit2.Retrofit

import unnamed.BaseUrlInterceptor
import unnamed.LinkCallback
import unnamed.Logger
import unnamed.RefererInterceptor
import unnamed.ResponseText
import unnamed.Unpacker
import retrofit2.http.Url
import unnamed.extractBaseUrl
import unnamed.findGroup
import unnamed.findMatch
import io.reactivex.Observable
import unnamed.JsonConverterFactory
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import retrofit2.http.GET
import io.reactivex.schedulers.Schedulers

import xyz.pridatra.esp.anime.model.LinkPlay

object Moonmov {

    interface MoonmovApi {
        @GET
        fun fetchPage(@Url url: String): Call<ResponseBody>
    }

    private var api: MoonmovApi? = null

    private fun fetchLinks(originalLink: LinkPlay, emitter: ObservableEmitter<List<LinkPlay>>) {
        // Results accumulate outside the try, so variants parsed before a failure are still
        // emitted.
        val list = ArrayList<LinkPlay>()
        try {
            val link = originalLink.link
            val call = getApi().fetchPage(link)
            val dom = ResponseText.read(call).findMatch("eval\\(.+")

            if (dom.isNotEmpty()) {
                Logger.debug("MOONMOV", dom)
                val d = Unpacker(dom).unpack()
                if (d.isNotEmpty()) {
                    val g = d.findGroup("sources:(\\[[^\\]]+\\])", 1).replace("file:", "\"file\":")
                    val json = JSONArray(g)

                    Logger.debug("MOONMOV", json.toString())
                    // For an empty array count is -1, and 0..-1 runs no iterations.
                    val count = json.length().minus(1)
                    for (i in 0..count) {
                        val u = json.getJSONObject(i).getString("file")
                        val resp = getApi().fetchPage(u)
                        val parts = ResponseText.read(resp)
                        // each variant of the HLS master playlist: height and its playlist path
                        val matcher: Matcher = Pattern.compile("#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+).*\\n(.+)").matcher(parts)
                        // group(1) is the height and group(2) the line after the tag; e.g.
                        // RESOLUTION=1280x720 followed by 720/index.m3u8 gives quality 720.
                        while (matcher.find()) {

                            val plink = matcher.group(2)
                            val pq = matcher.group(1).toInt()
                            val md3u = when {
                                plink.startsWith("http") -> plink
                                else -> when {
                                    !plink.startsWith("/") -> "${u.findMatch("http.+\\/")}$plink"
                                    else -> {
                                        "${u.extractBaseUrl()}$plink"
                                    }
                                }
                            }
                            val label = originalLink.label
                            val isDub = originalLink.isDub
                            val linkPlay = LinkPlay(
                                link = md3u,
                                label = label,
                                quality = pq,
                                referer = link,
                                isDub = isDub
                            )
                            list.add(linkPlay)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Logger.error(e)
        }
        // The list is emitted even when empty, so the callback gets exactly one list unless a
        // non-Exception Throwable escapes to the error handler.
        emitter.onNext(list)
        emitter.onComplete()
    }

    /**
     * Synchronized lazy setup: the first caller builds the client and later callers get the cached
     * one. The logging level NONE leaves the logging interceptor silent.
     */
    @Synchronized
    fun getApi(): MoonmovApi {
        val apiRef = api
        if (apiRef != null) {
            return apiRef
        }
        val clientBuilder = OkHttpClient.Builder()
        clientBuilder.addInterceptor(BaseUrlInterceptor("https://moonmov.pro"))
        clientBuilder.addInterceptor(RefererInterceptor("https://moonmov.pro"))
        val interceptor = HttpLoggingInterceptor()
        interceptor.level = HttpLoggingInterceptor.Level.NONE
        clientBuilder.addInterceptor(interceptor)
        val retrofitBuilder = Retrofit.Builder()
        retrofitBuilder.baseUrl("https://moonmov.pro")
        retrofitBuilder.addConverterFactory(JsonConverterFactory.create())
        retrofitBuilder.client(clientBuilder.build())
        val moonmovApi = retrofitBuilder.build().create(MoonmovApi::class.java)
        api = moonmovApi
        return moonmovApi
    }

    fun parseLink(originalLink: LinkPlay, callback: LinkCallback) {

        // There is no delay here, unlike Mixdrop.parseLinks, so the list reaches the callback as
        // soon as fetchLinks finishes.
        Observable.create<List<LinkPlay>> { fetchLinks(originalLink, it) }

            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ callback.onLinks(it) }, { Logger.error(Exception(it)) })
    }

}
