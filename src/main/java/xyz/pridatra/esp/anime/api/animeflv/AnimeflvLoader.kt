/*
 * Loads data for the ANIMEFLV source: it searches by keyword, fills in an anime's titles, lists
 * its episodes and collects embed links for an episode. Each method fetches through ApiClient's
 * blocking calls. It then reads the result as JSON cut out of page script text with findGroup, as
 * a JSON response, or as HTML with Jsoup. Anime ids are full page URLs built from the source's
 * configured URL, and later calls fetch those ids directly. Errors are logged and each method
 * returns what it had gathered, or the anime unchanged.
 */
package xyz.pridatra.esp.anime.api.animeflv

import android.util.Log
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject
import unnamed.ApiClient
import org.jsoup.Jsoup
import unnamed.Logger
import io.reactivex.Emitter
import unnamed.extractBaseUrl
import unnamed.findGroup
import unnamed.getServerCode
import xyz.pridatra.esp.anime.api.AnimeSource
import xyz.pridatra.esp.anime.api.Loader
import xyz.pridatra.esp.anime.model.Anime
import xyz.pridatra.esp.anime.model.Episode
import xyz.pridatra.esp.anime.model.LinkPlay

class AnimeflvLoader : Loader() {
    val tag = "Animeflv_T"
    override val animeSource: AnimeSource = AnimeSource.ANIMEFLV

    /**
     * Emits one single-element list per SUB entry rather than one combined list. It does not
     * complete the emitter itself, and entries emitted before an error stay emitted.
     */
    override fun emitLinkPlays(episode: Episode, anime: Anime, emitter: Emitter<List<LinkPlay>>) {
        try {
            val response = ApiClient.getApi().pageSync(episode.id, anime.id).execute()
            // Takes the JSON object after the word videos. "." doesn't cross newlines and .+ is
            // greedy, so the match runs to the last } on that same line.
            val video = findGroup(response.body()!!.string(),"videos[^\\{]+(\\{.+\\})", 1)
            val obj = JSONObject(video)
            // Only the SUB array is read. If it is absent, getJSONArray throws, the catch logs it
            // and nothing is emitted.
            val subArray = obj.getJSONArray("SUB")
            for (i in 0 until subArray.length()) {
                val link = subArray.getJSONObject(i).getString("code")
                Log.d(tag, "loadLinkPlaySync: code $link")
                // The result looks like [AFV][x], where x is what getServerCode returns for the
                // link.
                val label = "[${animeSource.getAnimeSourceCode()}][${link.getServerCode()}]"
                emitter.onNext(listOf(LinkPlay(link = link, label = label, isEmbed = true)))
            }
        } catch (e: Exception) {
            Logger.log(e)
        }
    }

    override fun loadEpisodes(anime: Anime, episodeTitle: String): List<Episode> {
        val episodes = ArrayList<Episode>()
        try {
            // Episode ids become base/ver/slug-N, with the base taken from anime.id by
            // extractBaseUrl; slug foo and episode 3 give base/ver/foo-3.
            val episodeUrl = "${anime.id.extractBaseUrl()}/ver/${anime.slug}"
            val response = ApiClient.getApi().pageSync(anime.id).execute()
            val body = response.body()!!.string()
            // Each element of the episodes array is itself an array whose first item is the
            // episode number. [[12,…],[11,…]] yields episodes titled 12 and 11, in page order.
            val episodesJsonStr = findGroup(body, "episodes[^\\[]+(\\[.+\\])", 1)
            val episodesJsonArray = JSONArray(episodesJsonStr)
            for (i in 0 until episodesJsonArray.length()) {
                val epNum = episodesJsonArray.getJSONArray(i).getInt(0)
                episodes.add(Episode(id = "$episodeUrl-$epNum", title = "$epNum"))
            }
        } catch (e: Exception) {
            Logger.log(e)
        }
        return episodes
    }

    override fun searchAnimes(keyword: String): List<Anime> {
        Log.d(tag, "searchSync:  flv $keyword")
        val animes = ArrayList<Anime>()
        try {
            // The keyword is lowercased before searching.
            val response = ApiClient.getApi().search(keyword.lowercase()).execute()
            val body = response.body()!!.string()
            val jsonArr = JSONArray(body)
            for (i in 0 until jsonArr.length()) {
                val animeObj = jsonArr.getJSONObject(i)
                // throws for an entry without an id
                animeObj.getString("id")
                val title = animeObj.getString("title")
                // Removes everything from the first ( to the last ) and trims the result. "Title
                // (TV)" becomes "Title", and "A (x) B (y)" becomes "A".
                val originName = title.replace(Regex("\\(.+\\)"), "").trim()
                animes.add(
                Anime(
                    id =  "${AnimeSource.ANIMEFLV.getUrl().extractBaseUrl()}/anime/${animeObj.getString("slug")}",
                    title = originName,
                    originalName = "",
                    isSingleAnime =  animeObj.getString("type") == "movie",
                    thumb = "", score = "",
                    slug = animeObj.getString("slug"),
                    animeSource = AnimeSource.ANIMEFLV
                )
                )
            }
        } catch (e: Exception) {
            Logger.log(e)
        }
        return animes
    }

    /**
     * Always true, so a start-year comparison never rules out a match from this source.
     */
    override fun isSameStartYear(rawAnime: Anime, anime: Anime): Boolean = true

    override fun resolveAnime(anime: Anime): Anime {
        var html = ""
        try {
            // Non-ASCII characters in the id are percent-encoded before it is fetched.
            val id = encodeUrl(anime.id)
            val response = ApiClient.getApi().pageSync(id).execute()
             html = response.body()!!.string()
        } catch (e: Exception) {
            // on failure the anime is returned as it was
            Logger.log(e)
            return anime
        }
        val doc = Jsoup.parse(html).select("div.Ficha")
        anime.apply {
            // title is overwritten with whatever text the selector yields, even when nothing
            // matches.
            title = doc.select("div.Container").select("h1.Title").text()
            // The first TxtAlt span becomes originalName and the second, if present, englishName.
            // Both keep their previous values when the spans are missing.
            val spans = doc.select("span.TxtAlt")

            if (spans.isNotEmpty()) {
                originalName = doc.select("span.TxtAlt")[0].text()
                if (spans.size > 1) englishName = doc.select("span.TxtAlt")[1].text()
            }
        }
        return anime
    }

    // Percent-encodes only the non-ASCII parts of the URL
    fun encodeUrl(url: String): String {
        return url.replace("[^\\x00-\\x7F]+".toRegex()) {
            URLEncoder.encode(it.value, "UTF-8")
        }
    }


}
