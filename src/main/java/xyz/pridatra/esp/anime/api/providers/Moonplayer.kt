package xyz.pridatra.esp.anime.api.providers

import java.util.regex.Matcher
import java.util.regex.Pattern

import org.json.JSONArray

import unnamed.LinkCallback
import unnamed.Logger
import unnamed.Unpacker
import unnamed.findGroup
import unnamed.hb2
import unnamed.ob2
import unnamed.p6
import unnamed.wx2

import xyz.pridatra.esp.anime.model.LinkPlay

object Moonplayer {

    /**
     * Every packed eval(...) script on the page is tried, and each source file is emitted as its
     * own single-item list with quality fixed at 720.
     */
    private fun fetchLinks(linkEmbed: String, label: String, z: Boolean, emitter: ob2<List<LinkPlay>>) {
        try {

            // Reuses the Playhide API instance instead of building a client for this host.
            val body = Playhide.getApi().fetchUrl(linkEmbed).execute().body()
            val dom = body!!.string()
            val matcher: Matcher = Pattern.compile("eval\\(.+").matcher(dom)
            while (matcher.find()) {
                val dom2 = matcher.group()
                if (dom2.length > 0) {
                    val d = Unpacker(dom2).unpack()
                    if (d.findGroup("sources:(\\[[^\\]]+\\])", 1).length > 0) {
                        val g = d.findGroup("sources:(\\[[^\\]]+\\])", 1).replace("file:", "\"file\":")
                        val json = JSONArray(g)
                        // An empty array gives 0..-1, so nothing is emitted for that script.
                        val count = json.length().minus(1)
                        for (ww in 0..count) {
                            val u = json.getJSONObject(ww).getString("file")
                            val vidUrl = u
                            emitter.onNext(listOf(LinkPlay(link = vidUrl, label = label, quality = 720, referer = linkEmbed, isDub = z)))
                        }
                    }
                }
            }

        } catch (e: Exception) {
            Logger.error(e)
        }
        emitter.onComplete()
    }

    fun parseLinks(linkEmbed: String, label: String, z: Boolean, callback: LinkCallback) {

        hb2.d<List<LinkPlay>> { fetchLinks(linkEmbed, label, z, it) }

            .J(wx2.d())
            .w(p6.a())
            .F({ callback.onLinks(it) }, { Logger.error(Exception(it)) })
    }

}
