/*
 * Shared scraping for sites with the same layout. SiteApi caches one Retrofit client per base URL,
 * and SiteLoader fetches pages through it and parses them with Jsoup. The two subclasses turn
 * search listings, detail pages and episode pages into Anime, Episode and LinkPlay objects.
 * resolveAnime fills an Anime in place, and loadEpisodes calls it only when no episodes are loaded
 * yet. emitLinkPlays pushes each server as soon as it is found. Every call is synchronous and runs
 * inside logged, so a failure ends the step with whatever was collected.
 */
package unnamed

import io.reactivex.Emitter
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Streaming
import retrofit2.http.Url
import xyz.pridatra.esp.anime.api.Loader
import xyz.pridatra.esp.anime.model.Anime
import xyz.pridatra.esp.anime.model.Episode
import xyz.pridatra.esp.anime.model.LinkPlay

/**
 * The page API of the sources and host parsers that have no API object of their own: one client
 * per base URL.
 */
object SiteApi {
    interface Api {
        @GET
        fun pageSync(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>

        /** Streaming, so that only the headers are read when the answer is the file itself. */
        @Streaming
        @GET
        fun downloadSync(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>

        /**
         * Sends fields as a form body; the default X-Requested-With marks the post as an AJAX
         * call, which the player request in DooplaySiteLoader relies on.
         */
        @FormUrlEncoded
        @POST
        fun postSync(
            @Url url: String,
            @FieldMap fields: Map<String, String>,
            @Header("Referer") referer: String,
            @Header("X-Requested-With") x: String = "XMLHttpRequest"
        ): Call<ResponseBody>
    }

    /**
     * Keyed by the exact string, so the same site with and without a trailing slash gets two
     * clients.
     */
    private val apis = HashMap<String, Api>()

    /**
     * Synchronized so that concurrent callers never build two clients for one key or corrupt the
     * plain HashMap.
     */
    @Synchronized
    fun get(baseUrl: String): Api = apis.getOrPut(baseUrl) { createSourceApi(baseUrl, Api::class.java) }
}

/**
 * Base of a source whose site is of the same kind as one of the first loaders. Failures are
 * logged and swallowed, leaving partial or empty results, as in the other loaders.
 */
abstract class SiteLoader : Loader() {
    /**
     * A URL starting with "http" counts as absolute. Otherwise the slashes at the joint are
     * trimmed so exactly one separates the parts: base "B/" and "/ver/a-1" give "B/ver/a-1".
     */
    fun absoluteUrl(url: String): String =
        if (url.startsWith("http")) url else baseUrl.trimEnd('/') + "/" + url.trimStart('/')

    /**
     * The page's own URL is passed to Jsoup as base URI, so absUrl on its links and images
     * resolves relative paths; a null body throws and is caught by logged.
     */
    fun page(url: String, referer: String = baseUrl): Document =
        Jsoup.parse(SiteApi.get(baseUrl).pageSync(absoluteUrl(url), referer).execute().body()!!.string(), absoluteUrl(url))

    /**
     * The label joins the source's code and the code getServerCode derives from the URL, each in
     * brackets.
     */
    fun embedLink(url: String) =
        LinkPlay(url, "[" + animeSource.getAnimeSourceCode() + "][" + url.getServerCode() + "]", isEmbed = true)

    /** Fills result; a failure is logged and swallowed, leaving result as far as it got. */
    fun <T> logged(result: T, fill: (T) -> Unit): T {
        // Only Exception is caught, so an Error still propagates; the same result object is
        // returned whether fill finished or not.
        try {
            fill(result)
        } catch (e: Exception) {
            Logger.log(e)
        }
        return result
    }

    /**
     * Episodes come with the resolved anime; an anime of this source opened directly is resolved
     * first.
     */
    override fun loadEpisodes(anime: Anime, episodeTitle: String): List<Episode> {
        // An anime from search has no episodes yet. If resolving fails, the list stays empty and
        // is returned as it is.
        if (anime.episodes.isEmpty()) resolveAnime(anime)
        return anime.episodes
    }
}

/**
 * Sites built like AnimeFLV: a search listing of article cards, the episode list in a
 * "var episodes = [[number, id], ...]" script or as links, and the servers of an episode in a
 * "var videos = ..." script or as iframes.
 */
abstract class FlvSiteLoader : SiteLoader() {
    /**
     * The keyword is appended to this path; subclasses override it for their own search route.
     */
    open val searchPath = "/browse?q="

    override fun searchAnimes(keyword: String): List<Anime> = logged(ArrayList<Anime>()) { animes ->
        val doc = page(searchPath + keyword.lowercase().replace(" ", "+"))
        for (item in doc.select("article")) {
            val link = item.selectFirst("a[href]") ?: continue
            // "Naruto (TV)" becomes "Naruto", as in AnimeflvLoader.
            val title = item.select("h3").text().replace(Regex("\\(.+\\)"), "").trim()
            // Any type label containing "pel" or "movie" counts as a movie.
            val isMovie = item.select("span.Type, span.type").text().lowercase().contains(Regex("pel|movie"))
            animes.add(Anime(link.absUrl("href"), title, item.selectFirst("img")?.absUrl("src") ?: "", isMovie, "", animeSource = animeSource))
        }
    }

    override fun resolveAnime(anime: Anime): Anime = logged(anime) {
        val doc = page(anime.id)
        // The title from search is kept when the page has no non-empty h1.
        doc.select("h1").first()?.text()?.takeIf { it.isNotEmpty() }?.let { anime.title = it }
        val type = doc.select("span.Type, span.type").text().lowercase()
        // Without a type label, the flag set by search is kept.
        if (type.isNotEmpty()) anime.isSingleAnime = type.contains(Regex("pel|movie"))
        // Takes the first four-digit run in the info text, or "" when there is none.
        anime.year = doc.select("span.Date, span.year, div.Ficha, div.anime-info").text().findGroup("(\\d{4})", 1)
        val html = doc.html()
        val episodes = ArrayList<Episode>()
        // The lazy .*? stops at the first "]]". That is the end of the whole array, because every
        // inner pair except the last ends in "],", as in [[3,101],[2,100]].
        val script = html.findGroup("episodes\\s*=\\s*(\\[\\[.*?\\]\\])", 1)
        if (script.isNotEmpty()) {
            // Episode pages are "<base>/ver/<slug>-<n>", the AnimeFLV scheme.
            val slug = anime.id.trimEnd('/').substringAfterLast("/")
            val arr = JSONArray(script)
            for (i in 0 until arr.length()) {
                // Only the first element, the number, is used: slug "naruto" with
                // [[3,101],[2,100]] gives ".../ver/naruto-3" and ".../ver/naruto-2".
                val number = arr.getJSONArray(i).get(0).toString()
                episodes.add(Episode(absoluteUrl("/ver/$slug-$number"), number))
            }
            // Sorting by number makes that list 2, 3; non-numeric titles sort as 0 and, since
            // sortBy is stable, keep their order.
            episodes.sortBy { it.title.toIntOrNull() ?: 0 }
        } else {
            for (a in doc.select("ul.ListCaps a, ul.episodes-list a, ul.episodes a")) {
                // The title is the trailing number of the link text, so "Episodio 12" gives "12";
                // text that does not end in a number is kept whole.
                episodes.add(Episode(a.absUrl("href"), a.text().findGroup("(\\d+)\\s*$", 1, a.text())))
            }
        }
        // Assigned only after the whole list is built, so a failure part way through leaves the
        // previous episodes in place.
        anime.episodes = episodes
    }

    /**
     * Each server is emitted as its own one-item list.
     */
    override fun emitLinkPlays(episode: Episode, anime: Anime, emitter: Emitter<List<LinkPlay>>) {
        logged(emitter) {
            // The anime page is sent as Referer, as when the episode is opened from it.
            val doc = page(episode.id, anime.id)
            // A LinkedHashSet drops a URL found both in the script and as an iframe, and keeps
            // first-seen order.
            val links = LinkedHashSet<String>()
            // The lazy match runs to the first "};" or "];", so nested objects still fit but the
            // value must end in a semicolon; no match gives "" and only iframes are read.
            val videos = doc.html().findGroup("videos\\s*=\\s*(\\{.+?\\}|\\[.+?\\]);", 1)
            if (videos.startsWith("{")) {
                // {"SUB": [{"code": url}], "LAT": [...]}
                val obj = JSONObject(videos)
                for (key in obj.keys()) {
                    val arr = obj.getJSONArray(key)
                    // Every language key contributes, so each variant's servers are all listed.
                    for (i in 0 until arr.length()) links.add(arr.getJSONObject(i).getString("code"))
                }
            } else if (videos.isNotEmpty()) {
                // [["server", "url", ...], ...]
                val arr = JSONArray(videos)
                for (i in 0 until arr.length()) links.add(arr.getJSONArray(i).getString(1))
            }
            doc.select("iframe[src]").forEach { links.add(it.absUrl("src")) }
            // Relative and empty values are dropped. Each link is emitted the moment it is built;
            // a failure before this line emits nothing, and errors are logged, never passed to
            // onError.
            links.filter { it.startsWith("http") }.forEach { emitter.onNext(listOf(embedLink(it))) }
        }
    }
}

/**
 * WordPress DooPlay sites, as AnimeOnlineLoader reads them: "/?s=" search results, seasons of
 * episodes, and one player AJAX call per server option.
 */
abstract class DooplaySiteLoader : SiteLoader() {
    override fun searchAnimes(keyword: String): List<Anime> = logged(ArrayList<Anime>()) { animes ->
        val doc = page("/?s=" + java.net.URLEncoder.encode(keyword.lowercase(), "UTF-8"))
        for (item in doc.select("div.result-item article")) {
            val a = item.selectFirst("div.details a") ?: continue
            // The fourth argument is true when the card has no span.tvshows badge, so anything not
            // marked as a show is taken as a movie.
            animes.add(
                Anime(
                    a.absUrl("href"), a.text(), item.selectFirst("img")?.absUrl("src") ?: "",
                    item.selectFirst("span.tvshows") == null, "",
                    year = item.select("span.year").text(), animeSource = animeSource
                )
            )
        }
    }

    override fun resolveAnime(anime: Anime): Anime = logged(anime) {
        val doc = page(anime.id)
        doc.select("div.data h1").text().takeIf { it.isNotEmpty() }?.let { anime.title = it }
        // A year already set from search takes precedence over the page.
        if (anime.year.isEmpty()) anime.year = doc.select("span.date, div.extra").text().findGroup("(\\d{4})", 1)
        val episodes = ArrayList<Episode>()
        for (li in doc.select("ul.episodios li")) {
            val a = li.selectFirst("a") ?: continue
            // The numerando text reads like "1 - 5": group 1 is the season and group 2 the
            // episode.
            val numbers = li.select("div.numerando").text()
            // Without a match the title is "" and the season 0; the "0" default keeps toInt from
            // throwing.
            episodes.add(
                Episode(
                    a.absUrl("href"), numbers.findGroup("(\\d+)\\s?-\\s?(\\d+)", 2),
                    season = numbers.findGroup("(\\d+)\\s?-\\s?(\\d+)", 1, "0").toInt()
                )
            )
        }
        // A movie page has no episode list: its only episode is the page itself.
        anime.isSingleAnime = episodes.isEmpty()
        if (episodes.isEmpty()) episodes.add(Episode(anime.id, "1"))
        anime.episodes = episodes
    }

    override fun emitLinkPlays(episode: Episode, anime: Anime, emitter: Emitter<List<LinkPlay>>) {
        logged(emitter) {
            val doc = page(episode.id, anime.id)
            for (option in doc.select("li.dooplay_player_option")) {
                // The option's data attributes supply the post, server number and type fields that
                // the player AJAX call expects.
                val fields = mapOf(
                    "action" to "doo_player_ajax",
                    "post" to option.attr("data-post"),
                    "nume" to option.attr("data-nume"),
                    "type" to option.attr("data-type")
                )
                // One request per option, in turn, with the episode page as Referer; because
                // logged wraps the whole loop, a failure on one option skips the rest.
                val body = SiteApi.get(baseUrl).postSync(absoluteUrl("/wp-admin/admin-ajax.php"), fields, episode.id)
                    .execute().body()!!.string()
                // optString gives "" when embed_url is absent, and the http check below then skips
                // it.
                val embed = JSONObject(body).optString("embed_url")
                // The embed is either the player URL or an iframe holding it.
                val url = if (embed.contains("<iframe")) embed.findGroup("src=[\"']([^\"']+)", 1) else embed
                if (url.startsWith("http")) emitter.onNext(listOf(embedLink(url)))
            }
        }
    }
}
