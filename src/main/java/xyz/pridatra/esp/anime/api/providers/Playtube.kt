/*
 * Unpacks the player script and walks every file entry in it. HLS entries are expanded through
 * expandHls, and others become single links.
 */
package xyz.pridatra.esp.anime.api.providers

import java.util.regex.Pattern
import unnamed.LinkCallback
import unnamed.parseQuality
import xyz.pridatra.esp.anime.model.LinkPlay

/**
 * The player setup is packed with eval(function(p,a,c,k,e,d)...); unpacked, it lists
 * sources:[{file:"..."}]. An HLS master is expanded per resolution, a plain file kept as it is.
 */
object Playtube {

    fun parseLinks(originalLink: LinkPlay, callback: LinkCallback) = parseLinksOffMain(callback) { links ->
        val url = originalLink.link
        val label = originalLink.label
        val script = HostPages.fetchUnpacked("https://playtube.ws", url, originalLink.referer)
        // Group 2 is the label only when it directly follows file after a comma. Otherwise it is
        // null, and orEmpty gives "" to parseQuality.
        val m = Pattern.compile("file\\s*:\\s*[\"']([^\"']+)[\"'](?:\\s*,\\s*label\\s*:\\s*[\"']([^\"']*))?").matcher(script)
        while (m.find()) {
            val file = m.group(1)!!
            if (file.contains(".m3u8")) {
                // Each m3u8 file is fetched and expanded on its own, so several masters add their
                // variants one after another.
                val playlist = HostPages.fetchPage("https://playtube.ws", file, url)
                links.addAll(expandHls(playlist, file, label, url, originalLink.isDub))
            } else {
                // The link keeps the original label; the source's own label is used only to read
                // the quality.
                links.add(LinkPlay(file, label, m.group(2).orEmpty().parseQuality(), referer = url, isDub = originalLink.isDub))
            }
        }
    }
}
