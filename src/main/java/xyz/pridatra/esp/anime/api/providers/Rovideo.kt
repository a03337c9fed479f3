/*
 * Reads the player page, turns its sources literal into JSON, and adds one link per non-empty
 * file, each with the page as referer.
 */
package xyz.pridatra.esp.anime.api.providers

import org.json.JSONArray
import unnamed.LinkCallback
import unnamed.findGroup
import unnamed.parseQuality
import xyz.pridatra.esp.anime.model.LinkPlay

/**
 * The player page lists its files in plain JS: sources: [{file: "...", label: "720p"}, ...].
 */
object Rovideo {

    fun parseLinks(url: String, label: String, referer: String, callback: LinkCallback) = parseLinksOffMain(callback) { links ->
        val page = HostPages.fetchPage("https://rovideo.net", url, referer)
        // Quoting the bare keys and the single-quoted strings turns the literal into JSON.
        val sources = JSONArray(findGroup(page, "sources\\s*:\\s*(\\[[^\\]]+\\])", 1)
                .replace(Regex("(\\w+)\\s*:\\s*(?=[\"'])"), "\"$1\":")
                .replace("'", "\""))
        for (i in 0 until sources.length()) {
            val source = sources.optJSONObject(i)
            // An entry may be a bare string instead of an object, in which case the string itself
            // is the file.
            val file = source?.optString("file") ?: sources.getString(i)
            if (file.isNotEmpty()) {
                // An object with no label gives "" to parseQuality.
                links.add(LinkPlay(file, label, source?.optString("label").orEmpty().parseQuality(), referer = url))
            }
        }
    }
}
