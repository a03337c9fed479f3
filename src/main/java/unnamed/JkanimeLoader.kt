/*
 * Scrapes an anime source site for the app's Loader contract: searchAnimes turns a JSON search
 * result into Anime entries, resolveAnime fetches a show's page and fills its year and episode
 * list, and emitLinkPlays pulls base64-encoded server URLs out of an episode page. loadEpisodes
 * only returns the list that resolveAnime stored, so resolveAnime has to run first. Every network
 * method logs and swallows exceptions, keeping whatever was built before the failure.
 */
package unnamed

import io.reactivex.Emitter
import org.jsoup.Jsoup
import android.util.Base64
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.nodes.Document
import xyz.pridatra.esp.anime.api.AnimeSource
import xyz.pridatra.esp.anime.api.Loader
import xyz.pridatra.esp.anime.model.Anime
import xyz.pridatra.esp.anime.model.Episode
import xyz.pridatra.esp.anime.model.LinkPlay
import java.io.UnsupportedEncodingException
import java.util.regex.Matcher
import java.util.regex.Pattern

class JkanimeLoader : Loader() {
    override val animeSource: AnimeSource
        get() = AnimeSource.JKANIME

    private val logTag = "Jkanime_T"

    /**
     * Start years are not compared for this source; every pair counts as matching.
     */
    override fun isSameStartYear(rawAnime: Anime, anime: Anime): Boolean {
        return true
    }

    override fun resolveAnime(anime: Anime): Anime {
        try {
            // A null body() throws and is caught below, leaving year and episodes
            // unchanged.
            val document = JkanimeApi.Service.create().getPage(anime.id).execute().body()!!.string().let { Jsoup.parse(it) }

            var aired = document.select("div.anime__details__widget").text()

            // The first four-digit run in the widget text becomes the year; if episode parsing
            // then throws, this year stays set.
            anime.year = findMatch(aired, "\\d{4}")

            anime.episodes = parseEpisodes(document, anime)
        } catch (e: Exception) {
            Logger.logException(e)
        }
        return anime
    }


    /**
     * Returns whatever resolveAnime last stored on the anime; episodeTitle is not consulted.
     */
    override fun loadEpisodes(anime: Anime, episodeTitle: String): List<Episode> {
        Log.d(logTag, "loadListEpisodeSync: ${anime.episodes.size}")
        return anime.episodes
    }

    override fun searchAnimes(keyword: String): List<Anime> {
        val lst = ArrayList<Anime>()
        try {
            // The keyword is lowercased before the request; a null body throws, and the list stays
            // empty.
            val body = JkanimeApi.Service.create().search(keyword.lowercase()).execute().body()!!.string()
            val json = JSONObject(body).getJSONArray("animes")
            for (k in 0 until json.length()) {
                // Each array element is re-parsed from its string form; the page URL is the base
                // URL, "/", then the slug.
                val animePageUrl = JkanimeApi.Service.baseUrl() + "/" + JSONObject(json.get(k).toString()).get("slug")
                val title = JSONObject(json.get(k).toString()).get("title")
                // Any type string containing "Movie" marks the entry as a movie.
                val isMovie = JSONObject(json.get(k).toString()).get("type").toString().contains("Movie")
                lst.add(Anime(animePageUrl, title.toString(), "", isMovie, "", animeSource = animeSource))
            }
        } catch (e: Exception) {
            Log.d(logTag, "searchSync: ex ${e.message}")
            Logger.logException(e)
        }
        return lst
    }

    override fun emitLinkPlays(episode: Episode, anime: Anime, emitter: Emitter<List<LinkPlay>>) {
        try {
            val pageHtml = JkanimeApi.Service.create().getPage(episode.id, anime.id).execute().body()!!.string()
            // the page embeds the server list as a JSON array of objects with a "remote" field
            val json = pageHtml.substring(pageHtml.indexOf("[{\"remote\""), pageHtml.indexOf("MB\"}];") + 5)
            // The slice above ends at the closing marker's index plus 5, keeping the five
            // characters MB"}] and dropping the ;, so it parses as a whole array; a missing
            // opening marker gives index -1 and substring throws, caught below.
            val videoOutput = JSONArray(json)
            for (k in 0 until videoOutput.length()) {
                // Malformed base64 makes Base64.decode throw, which ends the loop through the
                // catch below.
                val url = decodeBase64(JSONObject(videoOutput.get(k).toString()).get("remote").toString())
                val serverLabel = "[" + animeSource.getAnimeSourceCode() + "][" + getServerCode(url) + "]"
                // Each server goes out as its own one-element list labelled [source code][server
                // code]; onComplete is not called here.
                emitter.onNext(listOf(LinkPlay(url, serverLabel, referer = episode.id, isEmbed = true)))
            }
        } catch (e: Exception) {
            Log.d(logTag, "loadLinkPlaySync: ex ${e.message}")
            Logger.logException(e)
        }
    }


    /**
     * Returns an empty string if UTF-8 is reported unsupported; the decoded bytes become a String
     * in the platform default charset.
     */
    fun decodeBase64(coded: String): String {
        var valueDecoded = ByteArray(0)
        try {
            valueDecoded = Base64.decode(coded.toByteArray(charset("UTF-8")), Base64.DEFAULT)
        } catch (e: UnsupportedEncodingException) {
        }
        return String(valueDecoded)
    }

    companion object {
        @JvmStatic
        fun parseEpisodes(document: Document, anime: Anime): MutableList<Episode> {
            if (document.selectFirst("a.numbers") != null) {
                val numEpisode: ArrayList<Int> = ArrayList()
                // Seeding with 0 keeps maxOrNull non-null; if no label holds digits, the range
                // 1..0 is empty and no episodes result.
                numEpisode.add(0)
                for (i in document.select("a.numbers")) {
                    val text = i.text()
                    val p: Pattern = Pattern.compile("\\d+")
                    val m: Matcher = p.matcher(text)
                    // Every number in every label counts, so labels "1 - 12" and "13 - 24" give a
                    // maximum of 24.
                    while (m.find()) {
                        val numberText = m.group()
                        val value: Int = Integer.parseInt(numberText)
                        numEpisode.add(value)
                    }
                }
                val maxValue = numEpisode.maxOrNull()
                val episodes = ArrayList<Episode>()
                // Episodes 1 through the maximum are generated with ids of the form anime.id/i/,
                // whether or not each number appeared on the page.
                for (i in 1..maxValue!!) {
                    episodes.add(
                        Episode(
                            anime.id + "/$i/",
                            i.toString()
                        )
                    )
                }
                return episodes
            }
            // Used when there are no numbered links: one episode per cap-post block, in page
            // order.
            val titleEpisodes = ArrayList<Episode>()
            document.select("div.cap-post").forEach {
                val episodesUrl = JkanimeApi.Service.baseUrl() + it.selectFirst("a").attr("href")
                val capNumber = it.select("span.cap-number").text()
                // Group 1 of "Capitulo", an optional space and digits is the episode title, so
                // "Capitulo 7" gives "7".
                val episodeMatch = findGroup(capNumber, "Capitulo\\s?(\\d+)", 1)
                titleEpisodes.add(
                    Episode(
                        episodesUrl,
                        episodeMatch,
                    )
                )
            }
            return titleEpisodes
        }
    }
}
