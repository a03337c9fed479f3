package xyz.pridatra.esp.anime.api.providers

import android.util.Log
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import java.util.regex.Pattern
import unnamed.AnimeApiClients
import unnamed.BaseUrlInterceptor
import unnamed.LinksCallback
import unnamed.Logger
import unnamed.RefererInterceptor
import unnamed.ScriptUnpacker
import unnamed.bq3
import unnamed.extractBaseUrl
import unnamed.findGroup
import unnamed.findMatchDefault
import unnamed.hb2
import unnamed.ic2
import unnamed.ju2
import unnamed.jw2
import unnamed.kp
import unnamed.ob2
import unnamed.p6
import unnamed.px0
import unnamed.q11
import unnamed.text
import unnamed.wx2
import unnamed.xu2
import xyz.pridatra.esp.anime.model.LinkPlay

object SfastWish {

    lateinit var api: Api

    val instance: Api
        /**
         * Synchronized so concurrent first calls build a single client; every later call returns
         * the same api.
         */
        @Synchronized get() {
            if (!::api.isInitialized) {
                api = xu2.b()
                    .d("https://sfastwish.com/")
                    .a(jw2.d())
                    .g(ic2.a()
                        .a(BaseUrlInterceptor("https://sfastwish.com/"))
                        .a(RefererInterceptor("https://sfastwish.com/"))
                        .a(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE })
                        .b())
                    .e()
                    .b(Api::class.java)
            }
            return api
        }

    const val TAG = "SfastWish_T"

    fun parseLink(
        originalLink: LinkPlay,
        callback: LinksCallback
    ) {
        // Always emits exactly one list and then completes. Any failure is logged and the list is
        // emitted as it stands: empty, or holding the entries added before the error.
        hb2.d { it: ob2<ArrayList<LinkPlay>> ->
            val linkPlays = ArrayList<LinkPlay>()
            try {
                val url = originalLink.link
                Log.d(TAG, "parseLink: url $url")
                val text = instance.pageSync(url).text()
                // The player setup is packed inside an eval(...) call
                val evalCode = text.findMatchDefault("eval\\(.+")
                Log.d(TAG, "parseLink: eval $evalCode")
                if (evalCode.isNotEmpty()) {
                    val unpackCode = ScriptUnpacker(evalCode).unpack()
                    Log.d(TAG, "parseLink: unpack $unpackCode")
                    if (unpackCode.isNotEmpty()) {
                        // The capture stops at the first ']', so the sources array must not
                        // contain a nested array.
                        var arrayText = unpackCode.findGroup("sources:(\\[[^\\]]+\\])", 1)
                        // The JavaScript literal has an unquoted file key; only that key is quoted
                        // before JSON parsing.
                        arrayText = arrayText.replace("file:", "\"file\":")
                        val arr = JSONArray(arrayText)
                        Log.d(TAG, "parseLink: arr $arr")
                        for (i in 0 until arr.length()) {
                            val playlistUrl = arr.getJSONObject(i).getString("file")
                            // Each variant of the master playlist: resolution height, then the stream URI
                            val gr = Pattern.compile("#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+).+\\n(.+)")
                            val m = gr.matcher(instance.pageSync(playlistUrl).text())
                            // For
                            // "#EXT-X-STREAM-INF:BANDWIDTH=900000,RESOLUTION=1280x720,CODECS=x"
                            // followed by the line "v720.m3u8", quality is 720 and the URI is
                            // "v720.m3u8". Something must follow the height on the tag line.
                            while (m.find()) {
                                var linkHls = m.group(2)!!
                                val quality = m.group(1)!!.toInt()
                                // Relative URIs are resolved against the playlist location
                                if (!linkHls.startsWith("http")) {
                                    // The greedy match runs to the last '/' of playlistUrl, so
                                    // ".../hls/master.m3u8" plus "v720.m3u8" gives
                                    // ".../hls/v720.m3u8". A URI starting with '/' is appended to
                                    // extractBaseUrl(playlistUrl) instead.
                                    linkHls = if (!linkHls.startsWith("/")) playlistUrl.findMatchDefault("http.+\\/") + linkHls
                                    else extractBaseUrl(playlistUrl) + linkHls
                                }
                                linkPlays.add(LinkPlay(linkHls, originalLink.label, quality, link = url, isDub = originalLink.isDub))
                            }
                        }
                    }
                }
            } catch (ex: Exception) {
                Logger.logError(ex)
            }
            it.onNext(linkPlays)
            it.onComplete()
        }.J(wx2.d()).w(p6.a())
            .F({ links -> callback.onLinksParsed(links) }) { e -> Logger.logError(Exception(e)) }
    }

    interface Api {
        /**
         * When the caller omits referer, AnimeApiClients.getMundoDonghuaUrl() is sent.
         */
        @px0
        fun pageSync(@bq3 url: String, @q11("referer") referer: String = AnimeApiClients.getMundoDonghuaUrl()): kp<ju2>
    }
}
