/*
 * Unpacks the player script of the page, fetched with itself as referer, and expands the first
 * m3u8 file it names.
 */
package xyz.pridatra.esp.anime.api.providers

import unnamed.LinkCallback
import unnamed.findGroup

/**
 * The player setup is packed with eval(function(p,a,c,k,e,d)...); unpacked, its file: is an HLS
 * master playlist, expanded into one link per resolution.
 */
object Vidoo {

    fun parseLinks(url: String, label: String, callback: LinkCallback) = parseLinksOffMain(callback) { links ->
        val script = HostPages.fetchUnpacked("https://vidoo.tv", url, url)
        val master = findGroup(script, "file\\s*:\\s*[\"']([^\"']+\\.m3u8[^\"']*)", 1)
        if (master.isNotEmpty()) {
            // isDub is not passed, so these links keep expandHls's default of false.
            links.addAll(expandHls(HostPages.fetchPage("https://vidoo.tv", master, url), master, label, url))
        }
    }
}
