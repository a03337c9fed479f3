/*
 * Scrapes search results and series pages through SiteLoader's page helper. Search keeps series
 * links. resolveAnime fills title, description and year, and builds episodes from watch links. A
 * series with exactly one episode counts as a single anime.
 */
package unnamed

import xyz.pridatra.esp.anime.api.AnimeSource
import xyz.pridatra.esp.anime.model.Anime
import xyz.pridatra.esp.anime.model.Episode

/**
 * Crunchyroll is a catalogue source, like MyAnimeList: it lists series and their episodes, and
 * the playable links of its anime come from the parallel sources.
 */
class CrunchyrollLoader : SiteLoader() {
    override val animeSource: AnimeSource
        get() = AnimeSource.CRUNCHYROLL

    override fun searchAnimes(keyword: String): List<Anime> = logged(ArrayList<Anime>()) { animes ->
        val doc = page("/search?q=" + java.net.URLEncoder.encode(keyword, "UTF-8"))
        for (a in doc.select("a[href*=/series/]")) {
            // The title attribute is preferred and the link text is the fallback; a link with
            // neither is skipped.
            val title = a.attr("title").ifEmpty { a.text() }
            // Repeated links to the same series are kept once, in first-seen order.
            if (title.isEmpty() || animes.any { it.id == a.absUrl("href") }) continue
            animes.add(Anime(a.absUrl("href"), title, a.selectFirst("img")?.absUrl("src") ?: "", false, "", animeSource = animeSource))
        }
    }

    override fun resolveAnime(anime: Anime): Anime = logged(anime) {
        val doc = page(anime.id)
        doc.select("h1").first()?.text()?.takeIf { it.isNotEmpty() }?.let { anime.title = it }
        anime.description = doc.select("meta[name=description]").attr("content")
        anime.year = doc.select("div.details-table, div.show-details").text().findGroup("(\\d{4})", 1)
        val episodes = ArrayList<Episode>()
        for (a in doc.select("a[href*=/watch/]")) {
            if (episodes.any { it.id == a.absUrl("href") }) continue
            // The number comes from "E" followed by digits in the link text; without it, the next
            // position is used, so the fourth kept link becomes "4".
            episodes.add(Episode(a.absUrl("href"), a.text().findGroup("E(\\d+)", 1, (episodes.size + 1).toString())))
        }
        // Exactly one episode marks a single anime; none or several do not.
        anime.isSingleAnime = episodes.size == 1
        anime.episodes = episodes
    }
}
