/*
 * Fetches a ranking page with OkHttp and the user agent UserAgents gives, parses its rows with
 * Jsoup, and maps each row to an Anime with link, title, thumbnail, movie flag and score.
 */
package unnamed

import okhttp3.OkHttpClient
import okhttp3.Request
import org.jsoup.Jsoup
import xyz.pridatra.esp.anime.api.AnimeSource
import xyz.pridatra.esp.anime.model.Anime

/**
 * The MyAnimeList ranking pages the list tabs show: a page is fetched and each ranked row becomes
 * an Anime of that source, a single anime when its type is Movie.
 */
object AnimeListApi {
    object Service {
        /**
         * Trailing slashes are stripped, so callers can append paths that begin with "/".
         */
        fun baseUrl(): String = AnimeSource.MYANIMELIST.getUrl().trimEnd('/')
    }

    /**
     * Every fetch shares this one client and its connection pool.
     */
    private val client = OkHttpClient()

    /**
     * A failed fetch is logged and gives an empty list, as the loaders' fetches do.
     */
    fun fetch(url: String): List<Anime> = try {
        val request = Request.Builder().url(url).header("User-Agent", UserAgents.getUserAgent()).build()
        // use closes the response after its whole body has been read into a string.
        val html = client.newCall(request).execute().use { it.body!!.string() }
        // The page URL is the parse base, so absUrl turns relative links into full ones; rows
        // without a title link are dropped.
        Jsoup.parse(html, url).select("tr.ranking-list").mapNotNull { row ->
            val link = row.selectFirst("h3 a") ?: return@mapNotNull null
            val img = row.selectFirst("img")
            // Lazy-loaded images keep their address in data-src; when that is empty the src
            // address is used, then "".
            val thumb = img?.absUrl("data-src")?.ifEmpty { null } ?: img?.absUrl("src") ?: ""
            // Rows whose information text starts with "Movie" become single anime; a row with no
            // information block gives false.
            val single = row.selectFirst(".information")?.text()?.startsWith("Movie") == true
            val score = row.selectFirst("td.score")?.text() ?: ""
            Anime(link.absUrl("href"), link.text(), thumb, single, score, animeSource = AnimeSource.MYANIMELIST)
        }
    } catch (e: Exception) {
        Logger.log(e)
        emptyList()
    }
}
