/*
 * Scrapes one site through AnimeApiClient and Jsoup. searchAnimes builds entries from result
 * articles. resolveAnime fills title, year and type from the anime page, then loads the episode
 * list as JSON from a second call that needs the page's data-id. emitLinkPlays sends each server
 * link of an episode as its own emission. Each step runs inside SiteLoader's logged with the value
 * or emitter to fall back on.
 */
package unnamed

import io.reactivex.Emitter
import org.json.JSONArray
import org.jsoup.Jsoup
import xyz.pridatra.esp.anime.api.AnimeSource
import xyz.pridatra.esp.anime.model.Anime
import xyz.pridatra.esp.anime.model.Episode
import xyz.pridatra.esp.anime.model.LinkPlay

/**
 * AnimeBlix through AnimeApiClient: "/animes?buscar=" lists the results, an anime page names its
 * id in data-id, "/back?acc=episodios&i=<id>" answers its episodes as [{"numero", "url"}], and an
 * episode page lists its servers in data-player attributes or iframes.
 */
class AnimeBlixLoader : SiteLoader() {
    override val animeSource: AnimeSource
        get() = AnimeSource.ANIMEBLIX

    /**
     * Read from the API client on every access, so it follows whatever base URL the client holds.
     */
    override val baseUrl: String
        get() = AnimeApiClient.getBaseUrl()

    /**
     * The keyword is lowercased before sending; starting from an empty list, articles without a
     * link are skipped.
     */
    override fun searchAnimes(keyword: String): List<Anime> = logged(ArrayList<Anime>()) { animes ->
        val html = AnimeApiClient.getApi().search(keyword.lowercase()).execute().body()!!.string()
        for (item in Jsoup.parse(html, baseUrl).select("article")) {
            val a = item.selectFirst("a[href]") ?: continue
            // A type label containing "pel" or "movie" in any case marks a film, so "Película"
            // matches through "pel".
            val isMovie = item.select("span.type, span.tipo").text().lowercase().contains(Regex("pel|movie"))
            // Parenthesised text is cut from the heading, so "Title (TV)" becomes "Title"; an
            // article without an image gets "".
            animes.add(Anime(a.absUrl("href"), item.select("h3").text().replace(Regex("\\(.+\\)"), "").trim(),
                item.selectFirst("img")?.absUrl("src") ?: "", isMovie, "", animeSource = animeSource))
        }
    }

    override fun resolveAnime(anime: Anime): Anime = logged(anime) {
        val html = AnimeApiClient.getApi().pageSync(anime.id).execute().body()!!.string()
        val doc = Jsoup.parse(html, baseUrl)
        // The title changes only when the page has a non-empty h1; otherwise the search title
        // stays.
        doc.select("h1").first()?.text()?.takeIf { it.isNotEmpty() }?.let { anime.title = it }
        // The year is the four digits findGroup captures from the year or date spans.
        anime.year = doc.select("span.year, span.date").text().findGroup("(\\d{4})", 1)
        val type = doc.select("span.type, span.tipo").text().lowercase()
        // With no type label, the single-anime flag set by the search stays as it was.
        if (type.isNotEmpty()) anime.isSingleAnime = type.contains(Regex("pel|movie"))
        // Jsoup's attr gives the value from the first element carrying data-id, or "" when none
        // does.
        val id = doc.select("[data-id]").attr("data-id")
        // The episode call sends the page's data-id along with the anime URL.
        val body = AnimeApiClient.getApi().episodeBack("episodios", id, anime.id).execute().body()!!.string()
        val arr = JSONArray(body)
        val episodes = ArrayList<Episode>()
        for (i in 0 until arr.length()) {
            val ep = arr.getJSONObject(i)
            // numero is read through get().toString(), so a JSON number 3 and a string "3" both
            // give "3"; each url goes through absoluteUrl.
            episodes.add(Episode(absoluteUrl(ep.getString("url")), ep.get("numero").toString()))
        }
        // The list is assigned only after every entry has parsed, so a bad entry leaves the
        // earlier episodes in place.
        anime.episodes = episodes
    }

    override fun emitLinkPlays(episode: Episode, anime: Anime, emitter: Emitter<List<LinkPlay>>) {
        logged(emitter) {
            val html = AnimeApiClient.getApi().pageSync(episode.id, anime.id).execute().body()!!.string()
            val doc = Jsoup.parse(html, baseUrl)
            // A LinkedHashSet drops a server found both as data-player and as iframe, and keeps
            // page order.
            val links = LinkedHashSet<String>()
            doc.select("[data-player]").forEach { links.add(it.attr("data-player")) }
            doc.select("iframe[src]").forEach { links.add(it.absUrl("src")) }
            // Only values starting with "http" pass, so relative data-player values are dropped;
            // each link is emitted as a one-item list, so observers receive servers one by one.
            links.filter { it.startsWith("http") }.forEach { emitter.onNext(listOf(embedLink(it))) }
        }
    }
}
