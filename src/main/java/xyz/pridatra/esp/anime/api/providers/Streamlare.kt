package xyz.pridatra.esp.anime.api.providers

import android.annotation.SuppressLint
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import java.util.regex.Pattern
import unnamed.BaseUrlInterceptor
import unnamed.LinksCallback
import unnamed.Logger
import unnamed.RefererInterceptor
import unnamed.bq3
import unnamed.extractBaseUrl
import unnamed.findGroup
import unnamed.findMatchDefault
import unnamed.hb2
import unnamed.ic2
import unnamed.jf2
import unnamed.ju2
import unnamed.jw2
import unnamed.kp
import unnamed.ob2
import unnamed.p6
import unnamed.parseQuality
import unnamed.px0
import unnamed.q11
import unnamed.qm
import unnamed.text
import unnamed.toFormBody
import unnamed.u11
import unnamed.vs2
import unnamed.wx2
import unnamed.xu2
import xyz.pridatra.esp.anime.model.LinkPlay

object Streamlare {

    lateinit var api: Api

    val instance: Api
        @Synchronized get() {
            if (!::api.isInitialized) {
                api = xu2.b()
                    .d("https://slwatch.co")
                    .a(jw2.d())
                    .g(ic2.a()
                        .a(BaseUrlInterceptor("https://slwatch.co"))
                        .a(RefererInterceptor("https://slwatch.co"))
                        .a(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE })
                        .b())
                    .e()
                    .b(Api::class.java)
            }
            return api
        }

    /**
     * The value returned by the subscription call is discarded.
     */
    @SuppressLint("CheckResult")
    fun parseLinks(
        originalLink: LinkPlay,
        callback: LinksCallback
    ) {
        hb2.d { it: ob2<ArrayList<LinkPlay>> ->
            val linkPlays = ArrayList<LinkPlay>()
            try {
                val url = originalLink.link
                val label = originalLink.label
                // The embed page is requested with itself as Referer. The API call below uses the
                // host of realUrl, not of url.
                val r = instance.pageSync(url, url).execute()
                // URL of the final request, after any redirects
                val realUrl = r.f().K().k().u().toString()
                val params =
                    ("{\"id\":\"" + url.findGroup("\\/e\\/([^\\?&\\/]+)", 1) + "\"}").toFormBody()
                Logger.log("Streamlare", params.toString())
                val text = instance.postStream(
                    extractBaseUrl(realUrl) + "/api/video/stream/get",
                    params,
                    extractBaseUrl(realUrl),
                    realUrl
                ).text()
                Logger.log("Streamlare", text)
                // A reply without "result" throws, is logged, and leaves the list empty.
                val json = JSONObject(text).getJSONObject("result")
                if (json.has("file")) {
                    val linkHls = json.getString("file")
                    // Each variant of the master playlist: resolution height, then the stream URI
                    val gr = Pattern.compile("#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+)\\n(.+)")
                    val m = gr.matcher(instance.pageSync(linkHls, url).text())
                    while (m.find()) {
                        val quality = m.group(1)!!.toInt()
                        // Every variant URI is appended to linkHls up to its last '/', so
                        // ".../hls/master.m3u8" plus "v720.m3u8" gives ".../hls/v720.m3u8".
                        val src = linkHls.findMatchDefault("http.+\\/") + m.group(2)
                        linkPlays.add(LinkPlay(src, label, quality, link = url, isDub = originalLink.isDub))
                    }
                } else {
                    // Otherwise the result maps each quality key to a source object
                    val source = json.keys()
                    while (source.hasNext()) {
                        val key = source.next()
                        val json2 = json.getJSONObject(key)
                        val quality: Int = key.parseQuality()
                        val linkPlay = LinkPlay(json2.getString("file"), label, quality, link = url, isDub = originalLink.isDub)
                        linkPlays.add(linkPlay)
                    }
                }
            } catch (ex: Exception) {
                Logger.logError(ex)
            }
            it.onNext(linkPlays)
            it.onComplete()
        }.J(wx2.d()).w(p6.a())
            .F(
                { links: ArrayList<LinkPlay> -> callback.onLinksParsed(links) }
            ) { e -> Logger.logError(Exception(e)) }
    }

    interface Api {
        @px0
        fun pageSync(@bq3 url: String, @q11("Referer") referer: String): kp<ju2>

        /**
         * The stream request sends AJAX-style JSON headers. Origin and referer are supplied per
         * call from the resolved page URL.
         */
        @u11(
            "x-requested-with: XMLHttpRequest",
            "accept: application/json, text/plain, */*",
            "content-type: application/json;charset=UTF-8"
        )
        @jf2
        fun postStream(
            @bq3 url: String,
            @qm body: vs2,
            @q11("origin") origin: String,
            @q11("referer") referer: String
        ): kp<ju2>
    }
}
