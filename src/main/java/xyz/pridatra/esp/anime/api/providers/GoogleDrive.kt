/*
 * Resolves one Drive link to a playable address on an IO thread through parseLinksOffMain, adding
 * at most one link.
 */
package xyz.pridatra.esp.anime.api.providers

import unnamed.LinkCallback
import unnamed.SiteApi
import unnamed.extractBaseUrl
import unnamed.findGroup
import xyz.pridatra.esp.anime.model.LinkPlay

/**
 * A Drive file page (/file/d/ID/...) or open?id=ID link. The download address /uc redirects to
 * the file itself; for large files it answers a warning page whose confirm token is sent back.
 */
object GoogleDrive {

    fun parseLinks(url: String, label: String, subtitle: String, callback: LinkCallback) = parseLinksOffMain(callback) { links ->
        val id = findGroup(url, "(?:/d/|[?&]id=)([\\w-]+)", 1)
        if (id.isNotEmpty()) {
            var download = extractBaseUrl(url) + "/uc?export=download&id=" + id
            // The page URL is sent as the referer of the download request.
            val response = SiteApi.get("https://drive.google.com").downloadSync(download, url).execute()
            val contentType = response.raw().header("Content-Type").orEmpty()
            // An HTML answer is the warning page. Its confirm token is appended to the download
            // address, and when there is no token the address is cleared so that no link is added.
            if (contentType.startsWith("text/html")) {
                val confirm = findGroup(response.body()!!.string(), "confirm=([\\w-]+)", 1)
                download = if (confirm.isNotEmpty()) "$download&confirm=$confirm" else ""
            } else {
                // Only the final address is needed, so the file body is closed unread. request.url
                // on the raw response is the address the client ended at after any redirects.
                response.body()?.close()
                download = response.raw().request.url.toString()
            }
            if (download.isNotEmpty()) {
                links.add(LinkPlay(download, label, referer = url, subtitle = subtitle))
            }
        }
    }
}
