/*
 * Reads the player page with the original link's referer, finds its m3u8 master, and expands it
 * through expandHls.
 */
package xyz.pridatra.esp.anime.api.providers

import unnamed.LinkCallback
import unnamed.findGroup
import xyz.pridatra.esp.anime.model.LinkPlay

/**
 * The player page names an HLS master playlist (file: or src: "...m3u8"), which is expanded into
 * one link per resolution.
 */
object Jetload {

    fun parseLinks(originalLink: LinkPlay, callback: LinkCallback) = parseLinksOffMain(callback) { links ->
        val url = originalLink.link
        val page = HostPages.fetchPage("https://jetload.net", url, originalLink.referer)
        // The optional quotes around the key accept both file: and "file": forms. Only the first
        // m3u8 address is used.
        val master = findGroup(page, "[\"']?(?:file|src)[\"']?\\s*:\\s*[\"']([^\"']+\\.m3u8[^\"']*)", 1)
        if (master.isNotEmpty()) {
            // The playlist is requested with the player page as referer, and that page is also the
            // referer of every resulting link.
            val playlist = HostPages.fetchPage("https://jetload.net", master, url)
            links.addAll(expandHls(playlist, master, originalLink.label, url, originalLink.isDub))
        }
    }
}
