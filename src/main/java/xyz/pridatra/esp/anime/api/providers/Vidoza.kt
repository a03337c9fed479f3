/*
 * Reads the player page with the original link's referer and adds one link per source that carries
 * a numeric res.
 */
package xyz.pridatra.esp.anime.api.providers

import java.util.regex.Pattern
import unnamed.LinkCallback
import xyz.pridatra.esp.anime.model.LinkPlay

/**
 * The player script lists its files as sourcesCode: [{ src: "...", type: "video/mp4", res: "720" }].
 */
object Vidoza {

    fun parseLinks(originalLink: LinkPlay, callback: LinkCallback) = parseLinksOffMain(callback) { links ->
        val url = originalLink.link
        val page = HostPages.fetchPage("https://vidoza.net", url, originalLink.referer)
        // The lazy [^}]* keeps each src paired with the res in the same {...}. { src: "a.mp4",
        // res: "720" } gives quality 720, and a source without res is skipped.
        val m = Pattern.compile("src\\s*:\\s*[\"']([^\"']+)[\"'][^}]*?res\\s*:\\s*[\"']?(\\d+)").matcher(page)
        while (m.find()) {
            links.add(LinkPlay(m.group(1)!!, originalLink.label, m.group(2)!!.toInt(), referer = url, isDub = originalLink.isDub))
        }
    }
}
