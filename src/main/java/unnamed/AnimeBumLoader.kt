/*
 * Scrapes one anime site for search results, series details and playable links, with every request
 * going through AnimeBum.instance.api. Search loads the home page only to read its CSRF token,
 * then posts the keyword with that token and maps the JSON reply to Anime objects. resolveAnime
 * fills in the year and the episode list from the detail page, and loadEpisodes hands back
 * whatever anime.episodes then holds. emitLinkPlays collects candidate links from an episode page
 * and passes each one to resolveEmbedLinks. That method either emits the link as an embed or, for
 * links on the site's own host, follows a share id through two JSON calls to a temporary file
 * link. Each method catches and logs every exception, so a failure means fewer or no results
 * instead of an error.
 */
package unnamed

import io.reactivex.Emitter
import org.jsoup.Jsoup
import android.util.Log
import java.net.URLEncoder
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONObject
import xyz.pridatra.esp.anime.api.AnimeSource
import xyz.pridatra.esp.anime.api.Loader
import xyz.pridatra.esp.anime.model.Anime
import xyz.pridatra.esp.anime.model.Episode
import xyz.pridatra.esp.anime.model.LinkPlay

class AnimeBumLoader : Loader() {
    @JvmField
    val logTag = "Animebum_T"

    override fun emitLinkPlays(
        episode: Episode,
        anime: Anime,
        emitter: Emitter<List<LinkPlay>>
    ) {
        try {
            // The anime id goes in the second argument, the slot where resolveEmbedLinks passes a
            // referer.
            val res = AnimeBum.instance.api.fetch(episode.id, anime.id)
            val doc = ResponseText.read(res)
            // Matches an iframe tag opened after a single quote and captures its src value; for
            // example 'iframe class="v" src="abc"' yields abc. Because .+ is greedy and does not
            // cross newlines, the last src on that line wins.
            val p = Pattern.compile("'<iframe.+src=\"([^\"]+)")
            val m = p.matcher(doc)
            Log.d(logTag, "loadLinkPlaySync: matcher $m")
            // Each match is resolved and emitted on its own, so the emitter receives many small
            // lists instead of one combined list.
            while (m.find()) {
                val linkEmbed = m.group(1)
                resolveEmbedLinks(linkEmbed, episode.id, emitter)
            }
            // Parses the same HTML a second time, this time to pick up links in the table body in
            // addition to the iframe sources.
            val doc2 = Jsoup.parse(doc)
            val listItems =
                doc2.select("tbody.table-body").select("a")
            for (item in listItems) {
                val linkEmbed = item.attr("href")
                Log.d(logTag, "loadLinkPlaySync: linkEmbed $linkEmbed")
                resolveEmbedLinks(linkEmbed, episode.id, emitter)
            }
        } catch (e: Exception) {
            // An exception stops the remaining links from being handled, but lists already passed
            // to onNext stay emitted.
            Logger.logError(e)
        }
    }


    override fun loadEpisodes(anime: Anime, episodeTitle: String): List<Episode> {
        return anime.episodes
    }


    override fun searchAnimes(keyword: String): List<Anime> {
        Log.d(logTag, "searchSync: keyword $keyword")
        val list = arrayListOf<Anime>()
        try {
            val res =
                AnimeBum.instance.api.fetch(AnimeBum.instance.baseUrl)
            var doc = ResponseText.read(res)
            val htmlBody = Jsoup.parse(doc)
            // If the meta tag is missing, selectFirst returns null and attr throws; the catch then
            // turns that into an empty result.
            val csrfToken =
                htmlBody.selectFirst("meta[name=csrf-token]").attr("content")
            Log.d(logTag, "searchSync: csrfToken found")
            // The keyword is lowercased and URL-encoded, so "Naruto Shippuden" is sent as
            // value=naruto+shippuden.
            val form = createFormBody(
                "value=" + URLEncoder.encode(keyword.lowercase(), "UTF-8")
            )
            var res1 = AnimeBum.instance.api.postSearch(form, csrfToken)
            val bod = ResponseText.read(res1)
            val arr = JSONArray(bod)
            Log.d(logTag, "searchSync: arr $arr")
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                var title = obj.getString("title")
                // Removes everything from the first "(" to the end, then trims; "Title (TV) Extra"
                // becomes "Title".
                title = title.replace("\\(.+\\).*".toRegex(), "").trim()
                val id = obj.getString("slug")
                val type = obj.getString("type3")
                val movie = type == "pelicula"
                // The slug becomes the Anime id, which resolveAnime later passes straight to
                // fetch.
                val anime = Anime(id, title, "", movie, "", animeSource = animeSource)
                list.add(anime)
            }
        } catch (e: Exception) {
            Logger.logError(e)
        }
        return list
    }

    fun resolveEmbedLinks(
        linkEmbed: String,
        referer: String,
        emitter: Emitter<List<LinkPlay>>
    ) {
        // Only links on the site's own base URL go through the share lookup; any other host is
        // emitted unchanged as an embed.
        if (linkEmbed.contains(AnimeBum.instance.baseUrl)) {
            try {
                val res1 = AnimeBum.instance.api.fetch(linkEmbed, referer)
                val doc1 = ResponseText.read(res1)
                // Reads a declaration such as shareId = "abc" from the embed page; when no share
                // id is found, nothing is emitted.
                val shareId = findGroup(doc1, "shareId\\s?=\\s?\"([^\"]+)", 1)
                if (shareId.isNotEmpty()) {
                    // Fetches the share metadata, with the embed page as referer, to obtain the id
                    // of the root node.
                    val res2 = AnimeBum.instance.api.fetch(
                            "https://www.amazon.com/drive/v1/shares/" +
                                shareId + "?resourceVersion=V2&ContentType=JSON&asset=ALL", linkEmbed
                    )
                    val bodJsAws =  ResponseText.read(res2)
                    val jsAws = JSONObject(bodJsAws)
                    // Lists the root node's children and asks for temporary links; the share id is
                    // sent again as a query parameter.
                    val res3 = AnimeBum.instance.api.fetch(
                            "https://www.amazon.com/drive/v1/nodes/" + jsAws.getJSONObject("nodeInfo")
                            .getString("id") +
                            "/children?resourceVersion=V2&ContentType=JSON&limit=200&sort=%5B%22kind+DESC%22%2C+%22modifiedDate+DESC%22%5D&asset=ALL&tempLink=true&shareId=" + shareId
                    )
                    val bodJsTemLink =  ResponseText.read(res3)
                    val jsTemLink = JSONObject(bodJsTemLink)
                    // Only the first child is used. An empty data array throws a JSONException,
                    // which the catch below logs.
                    val tempLink = jsTemLink.getJSONArray("data").getJSONObject(0).getString(
                        "tempLink"
                    )
                    val servername = "[" + animeSource.animeSourceCode + "][AZ]"
                    // The quality is always reported as 720 for this path.
                    emitter.onNext(
                        listOf(
                            LinkPlay(
                                tempLink,
                                servername,
                                720
                            )
                        )
                    )
                }
            } catch (e: Exception) {
                Logger.logError(e)
            }
        } else {
            // The label combines the source code with getServerCode's result for the link's host.
            val servername = ("[" + animeSource.animeSourceCode + "]["
                    + getServerCode(linkEmbed) + "]")
            emitter.onNext(listOf(LinkPlay(linkEmbed, servername, isEmbed = true)))
        }
    }


    override val animeSource: AnimeSource
        get() = AnimeSource.ANIMEBUM

    override fun resolveAnime(anime: Anime): Anime {
        try {
            val res = AnimeBum.instance.api.fetch(anime.id)
            val doc = Jsoup.parse(ResponseText.read(res))
            var str =
                doc.select("p.datos-serie").select("strong").toString()
            Log.d("TAG", "loadDetail: animebum string $str")
            str =  doc.select("p.datos-serie").text()
            // Takes the first run of four digits in the info paragraph as the year; for example
            // "Año 2019" gives "2019".
            anime.year= findMatch(str, "\\d{4}")
            val episodes = arrayListOf<Episode>()
            val eps = doc.select("ul.list-episodies").select("a")
            for (epItem in eps) {
                val link = epItem.attr("href")
                val title = epItem.text()
                val ep =
                    Episode(link, findGroup(title, "Episodio\\s?(\\d+)", 1))
                episodes.add(ep)
            }
            anime.episodes=episodes;
        } catch (e: Exception) {
            // Returns the same anime object, which may already have a new year even though the
            // episode list was never replaced.
            Logger.logError(e)
        }
        return anime
    }
}
