/*
 * Parses the embed page with Jsoup and adds one link, with the page as referer, when a file
 * address is found.
 */
package xyz.pridatra.esp.anime.api.providers

import org.jsoup.Jsoup
import unnamed.LinkCallback
import xyz.pridatra.esp.anime.model.LinkPlay

/**
 * The embed page plays one file, named by its <source> tag or, failing that, by the og:video
 * meta tag.
 */
object Sendvid {

    fun parseLinks(url: String, label: String, referer: String, callback: LinkCallback) = parseLinksOffMain(callback) { links ->
        val document = Jsoup.parse(HostPages.fetchPage("https://sendvid.com", url, referer), url)
        val file = document.selectFirst("video source[src]")?.absUrl("src")
                ?: document.selectFirst("meta[property=og:video]")?.attr("content")
        if (!file.isNullOrEmpty()) {
            links.add(LinkPlay(file, label, referer = url))
        }
    }
}
