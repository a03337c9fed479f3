/*
 * Turns an HLS master playlist into LinkPlay entries for the host parsers. All of them are typed
 * "hls" and share the caller's label, referer and dub flag.
 */
package xyz.pridatra.esp.anime.api.providers

import java.util.regex.Pattern
import unnamed.extractBaseUrl
import unnamed.findMatch
import unnamed.parseQuality
import xyz.pridatra.esp.anime.model.LinkPlay

/**
 * One link per variant of an HLS master playlist, its quality the height of RESOLUTION=WxH. A
 * variant URI is taken as written when absolute, from the host when it starts with "/", and
 * otherwise from the folder of the master URL. A playlist without variants is played as it is,
 * with the quality read from the label.
 */
fun expandHls(master: String, masterUrl: String, label: String, referer: String, isDub: Boolean = false): List<LinkPlay> {
    val links = ArrayList<LinkPlay>()
    // The dot does not cross a line break, so RESOLUTION must sit on the tag line itself, and
    // group 2 is the whole next line. A variant with no RESOLUTION is skipped.
    val m = Pattern.compile("#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+).*\\n(.+)").matcher(master)
    while (m.find()) {
        // trim() strips a trailing carriage return left by CRLF playlists.
        val uri = m.group(2)!!.trim()
        val link = when {
            uri.startsWith("http") -> uri
            uri.startsWith("/") -> masterUrl.extractBaseUrl() + uri
            else -> masterUrl.findMatch("http.+\\/") + uri
        }
        // The quality is the height, so RESOLUTION=1280x720 gives 720.
        links.add(LinkPlay(link, label, m.group(1)!!.toInt(), referer = referer, isDub = isDub, type = "hls"))
    }
    // Text that is not a playlist at all yields an empty list.
    if (links.isEmpty() && master.startsWith("#EXTM3U")) {
        links.add(LinkPlay(masterUrl, label, label.parseQuality(), referer = referer, isDub = isDub, type = "hls"))
    }
    return links
}
