package xyz.pridatra.esp.anime.api.providers

import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import unnamed.BaseUrlInterceptor
import unnamed.LinksCallback
import unnamed.Logger
import unnamed.RefererInterceptor
import unnamed.bq3
import unnamed.extractBaseUrl
import unnamed.findGroup
import unnamed.hb2
import unnamed.ic2
import unnamed.ju2
import unnamed.jw2
import unnamed.kp
import unnamed.ob2
import unnamed.p6
import unnamed.px0
import unnamed.q11
import unnamed.wx2
import unnamed.xu2
import xyz.pridatra.esp.anime.model.LinkPlay

object Streamium {

    lateinit var api: Api

    val instance: Api
        @Synchronized get() {
            if (!::api.isInitialized) {
                api = xu2.b()
                    .d("https://streamium.xyz")
                    .a(jw2.d())
                    .g(ic2.a()
                        .a(BaseUrlInterceptor("https://streamium.xyz"))
                        .a(RefererInterceptor("https://streamium.xyz"))
                        .a(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE })
                        .b())
                    .e()
                    .b(Api::class.java)
            }
            return api
        }

    fun parseLinks(
        link: String,
        label: String,
        referer: String,
        callback: LinksCallback
    ) {
        // Emits one list, with at most one entry, then completes. Request or parse failures are
        // logged and yield an empty list.
        hb2.d { it: ob2<ArrayList<LinkPlay>> ->
            val linkPlays = ArrayList<LinkPlay>()
            try {
                // The video key follows the '#' of the embed link
                val key = link.findGroup("#(.+)$", 1)
                if (key.isNotEmpty()) {
                    // A link ending in "#abc123" requests extractBaseUrl(link) +
                    // "/gocdn.php?v=abc123".
                    val postLink = extractBaseUrl(link) + "/gocdn.php?v=" + key
                    val r = instance.getPage(postLink, link).execute()
                    // A null body throws on the !! and is caught below, leaving the list empty.
                    val json = JSONObject(r.a()!!.string())
                    // Quality is always 720 here, not read from the response, and neither link nor
                    // isDub is set.
                    linkPlays.add(LinkPlay(json.getString("file"), label, 720))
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
        fun getPage(@bq3 url: String, @q11("Referer") referer: String): kp<ju2>
    }
}
