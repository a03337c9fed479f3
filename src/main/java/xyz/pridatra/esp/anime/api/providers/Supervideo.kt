package xyz.pridatra.esp.anime.api.providers

import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import unnamed.BaseUrlInterceptor
import unnamed.LinksCallback
import unnamed.Logger
import unnamed.RefererInterceptor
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

object Supervideo {
    private var cachedApi: Api? = null

    fun fetchSources(link: String, emitter: ob2<List<LinkPlay>>) {
        try {
            val response = getApi().getPage(link).execute().a()!!
            val html = response.string()
            // The sources array is a JS literal with bare keys. Quoting file and label turns it
            // into JSON. The pattern captures only a bracket group with no nested '['.
            val jsSources = findGroup(html, "sources:(\\[[^\\[]+\\])", 1)
                .replace("file:", "\"file\":")
                .replace("label:", "\"label\":")
            val jsonArray = JSONArray(jsSources)
            // The sources are only parsed; no links are built from them
            emitter.onNext(arrayListOf())
        } catch (e: Exception) {
            Logger.error(e)
        }
        // Completion is signalled even after a failure, so the subscriber never sees an error, and
        // on failure it gets no list at all.
        emitter.onComplete()
    }

    @Synchronized
    fun getApi(): Api {
        if (cachedApi == null) {
            // The synchronized lazy init means concurrent first calls build one client, not two.
            val builder = ic2.a()
            builder.a(BaseUrlInterceptor("https://supervideo.tv"))
            builder.a(RefererInterceptor("https://supervideo.tv"))
            if (true) {
                val logging = HttpLoggingInterceptor()
                logging.level = HttpLoggingInterceptor.Level.NONE
                builder.a(logging)
            }
            cachedApi = xu2.b()
                .d("https://supervideo.tv")
                .a(jw2.d())
                .g(builder.b())
                .e()
                .b(Api::class.java)
        }
        return cachedApi!!
    }

    fun parseLinks(link: String, label: String, callback: LinksCallback) {
        // The fetch runs on the wx2.d() scheduler and the result is delivered on p6.a(). The label
        // argument is not used.
        hb2.d<List<LinkPlay>> { fetchSources(link, it) }
            .J(wx2.d())
            .w(p6.a())
            .F(
                { sources: List<LinkPlay> -> callback.onLinksLoaded(sources) },
                { error: Throwable -> Logger.error(Exception(error)) }
            )
    }

    interface Api {
        @px0
        fun getPage(@bq3 link: String): kp<ju2>
    }

}
