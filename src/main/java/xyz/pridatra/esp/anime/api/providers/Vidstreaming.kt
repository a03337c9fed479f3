/*
 * Turns one embed link into the files listed by its ajax answer. The page URL is the referer of
 * the request and of every link.
 */
package xyz.pridatra.esp.anime.api.providers

import org.json.JSONObject
import unnamed.LinkCallback
import unnamed.extractBaseUrl
import unnamed.findGroup
import unnamed.parseQuality
import xyz.pridatra.esp.anime.model.LinkPlay

/**
 * Embed pages streaming.php?id=... answer their sources from ajax.php with the same query, as
 * JSON: "source" and the backup "source_bk", each a list of {file, label}.
 */
object Vidstreaming {

    fun parseLinks(url: String, label: String, callback: LinkCallback) = parseLinksOffMain(callback) { links ->
        val query = findGroup(url, "\\?(.+)", 1)
        val json = JSONObject(HostPages.fetchPage("https://vidstreaming.io", extractBaseUrl(url) + "/ajax.php?" + query, url))
        // Primary sources come first and backups after. A missing key is skipped.
        for (key in listOf("source", "source_bk")) {
            val sources = json.optJSONArray(key) ?: continue
            for (i in 0 until sources.length()) {
                val source = sources.getJSONObject(i)
                val file = source.optString("file")
                if (file.isNotEmpty()) {
                    // The type is chosen only by whether the file address contains .m3u8.
                    val type = if (file.contains(".m3u8")) "hls" else "mp4"
                    links.add(LinkPlay(file, label, source.optString("label").parseQuality(), referer = url, type = type))
                }
            }
        }
    }
}
