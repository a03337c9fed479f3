/*
 * Fetches the player page with the page itself as referer, unpacks its script, and adds the first
 * http address found there.
 */
package xyz.pridatra.esp.anime.api.providers

import unnamed.LinkCallback
import unnamed.findGroup
import xyz.pridatra.esp.anime.model.LinkPlay

/**
 * The player setup is packed with eval(function(p,a,c,k,e,d)...); once unpacked it names the
 * video file in src:"..." or sources:["..."].
 */
object Gounlimited {

    fun parseLinks(url: String, label: String, callback: LinkCallback) = parseLinksOffMain(callback) { links ->
        val script = HostPages.fetchUnpacked("https://gounlimited.to", url, url)
        // Matches both src:"http..." and sources:["http...", so only the first address is taken.
        val file = findGroup(script, "(?:src|sources)\\s*:\\s*\\[?\\s*[\"'](http[^\"']+)", 1)
        if (file.isNotEmpty()) {
            links.add(LinkPlay(file, label, referer = url))
        }
    }
}
