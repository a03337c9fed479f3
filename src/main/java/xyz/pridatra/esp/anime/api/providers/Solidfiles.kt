package xyz.pridatra.esp.anime.api.providers

import okhttp3.logging.HttpLoggingInterceptor
import unnamed.BaseUrlInterceptor
import unnamed.LinksCallback
import unnamed.Logger
import unnamed.RefererInterceptor
import unnamed.bq3
import unnamed.ea1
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
import unnamed.text
import unnamed.wx2
import unnamed.xu2
import xyz.pridatra.esp.anime.model.LinkPlay

object Solidfiles {

    lateinit var api: Api

    val instance: Api
        @Synchronized get() {
            if (!::api.isInitialized) {
                api = xu2.b()
                    .d("http://www.solidfiles.com")
                    .a(jw2.d())
                    .b(ea1.f())
                    .g(ic2.a()
                        .a(BaseUrlInterceptor("http://www.solidfiles.com"))
                        .a(RefererInterceptor("http://www.solidfiles.com"))
                        .a(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE })
                        .b())
                    .e()
                    .b(Api::class.java)
            }
            return api
        }

    fun parseLinks(
        linkEmbed: String,
        label: String,
        callback: LinksCallback
    ) {
        // Emits one list, with at most one entry, then completes. Errors reaching the subscriber
        // are ignored.
        hb2.d { it: ob2<ArrayList<LinkPlay>> ->
            val linkPlays = ArrayList<LinkPlay>()
            try {
                // The embed page is requested with itself as Referer. The non-greedy group takes
                // the first downloadUrl value up to the next quote.
                val link = instance.getPage(linkEmbed, linkEmbed).text().findGroup("downloadUrl\":\"(.*?)\"", 1)
                if (link.isNotEmpty()) {
                    // No quality is passed, so LinkPlay's default applies.
                    linkPlays.add(LinkPlay(link, label, link = linkEmbed))
                }
            } catch (ex: Exception) {
                Logger.logError(ex)
            }
            it.onNext(linkPlays)
            it.onComplete()
        }.J(wx2.d()).w(p6.a())
            .F(
                { links: ArrayList<LinkPlay> -> callback.onLinksParsed(links) }
            ) { }
    }

    interface Api {
        @px0
        fun getPage(@bq3 url: String, @q11("Referer") referer: String): kp<ju2>
    }
}
