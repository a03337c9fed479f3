package xyz.pridatra.esp.anime.api.providers

import android.annotation.SuppressLint
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import unnamed.BaseUrlInterceptor
import unnamed.LinksCallback
import unnamed.Logger
import unnamed.RefererInterceptor
import unnamed.ResponseText
import unnamed.bq3
import unnamed.findGroup
import unnamed.hb2
import unnamed.ic2
import unnamed.ju2
import unnamed.jw2
import unnamed.kp
import unnamed.ob2
import unnamed.p6
import unnamed.px0
import unnamed.wx2
import unnamed.xu2
import xyz.pridatra.esp.anime.model.LinkPlay

object Uqload {

    private var cachedApi: Api? = null

    interface Api {
        @px0
        fun getPage(@bq3 link: String): kp<ju2>
    }

    @Synchronized
    fun getApi(): Api {
        if (cachedApi == null) {
            val builder = ic2.a()
            builder.a(BaseUrlInterceptor("https://uqload.com", false))
            builder.a(RefererInterceptor("https://uqload.com"))

            if (true) {
                val logging = HttpLoggingInterceptor()
                logging.level = HttpLoggingInterceptor.Level.NONE
                builder.a(logging)
            }
            cachedApi = xu2.b()
                .d("https://uqload.com")
                .a(jw2.d())
                .g(builder.b())
                .e()
                .b(Api::class.java)
        }
        return cachedApi!!
    }

    @SuppressLint("CheckResult")
    fun parseLinks(link: String, label: String, callback: LinksCallback) {
        // Unlike Supervideo, the label is passed through and set on each link.
        hb2.d<List<LinkPlay>> { fetchSources(link, label, it) }
            .J(wx2.d())
            .w(p6.a())
            .F(
                { sources: List<LinkPlay> -> callback.onLinksLoaded(sources) },
                { error: Throwable -> Logger.error(Exception(error)) }
            )
    }

    fun fetchSources(link: String, label: String, emitter: ob2<List<LinkPlay>>) {
        val list = arrayListOf<LinkPlay>()

        try {
            val body = ResponseText.read(getApi().getPage(link))
            // `.+` is greedy within one line, so the capture runs to the last ']' on that line.
            // Trailing text after the array breaks parsing.
            val jsResources = findGroup(body, "sources[^\\[]+(\\[.+\\])", 1)
            val jsonArray = JSONArray(jsResources)
            val total = jsonArray.length()
            for (i in 0 until total) {
                // Entries are plain URL strings, not objects. Empty strings are skipped.
                val download = jsonArray.getString(i)
                if (download.isNotEmpty()) {
                    list.add(
                        LinkPlay(
                            link = download,
                            label = label,
                            referer = "https://uqload.com",
                            range = "bytes=0-"
                        )
                    )
                }
            }
        } catch (e: Exception) {
            Logger.error(e)
        }
        // This host always emits a list, empty when fetching or parsing failed, so callers get a
        // result either way.
        emitter.onNext(list)
        emitter.onComplete()

    }
}
