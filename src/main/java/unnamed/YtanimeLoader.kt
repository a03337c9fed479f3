/*
 * Scrapes the YTANIME source with Jsoup through the Ytanime API. searchAnimes turns search results
 * into Anime entries, loadEpisodes lists an anime's episodes, and emitLinkPlays emits one embed
 * link per episode page. resolveAnime returns the anime unchanged, and isSameStartYear always
 * accepts. Every method catches any exception, logs it and returns what it has collected, so a
 * failed request gives an empty list or no emission instead of an error.
 */
package unnamed

import io.reactivex.Emitter
import org.jsoup.Jsoup
import android.util.Log

import xyz.pridatra.esp.anime.api.AnimeSource
import xyz.pridatra.esp.anime.api.Loader
import xyz.pridatra.esp.anime.model.Anime
import xyz.pridatra.esp.anime.model.Episode
import xyz.pridatra.esp.anime.model.LinkPlay

class YtanimeLoader : Loader() {

    private val tag = "YtanimeLoader_T"

    override fun resolveAnime(anime: Anime): Anime = anime

    override fun emitLinkPlays(
        episode: Episode,
        anime: Anime,
        emitter: Emitter<List<LinkPlay>>,
    ) {
        try {
            val sourceSync = Ytanime.instance.pageSync(episode.id, anime.id).execute().body()!!
            val document = Jsoup.parse(sourceSync.string())
            // With no iframe on the page, selectFirst yields null and attr throws; the catch below
            // logs it and nothing is emitted.
            val iframeSrc = document.selectFirst("iframe").attr("src")
            Log.d(tag, "loadLinkPlaySync: iframe $iframeSrc")
            // The link is labelled "[source code][server code]".
            val serverLabel = "[" + animeSource.animeSourceCode + "][" + getServerCode(iframeSrc) + "]"
            emitter.onNext(
                listOf(
                    LinkPlay(iframeSrc, serverLabel, isEmbed = true)
                )
            )
        } catch (exception: Exception) {
            Logger.logException(exception)
        }
    }

    override fun loadEpisodes(anime: Anime, episodeTitle: String): List<Episode> {
        val items = mutableListOf<Episode>()
        try {
            val pageSync = Ytanime.instance.pageSync(anime.id).execute().body()!!
            val document = Jsoup.parse(pageSync.string())
            // Each li.list-group-item inside ul.list-group gives one episode: its first link's
            // href is the id and the numbered span's text is the title.
            for (element in document.select("ul.list-group").select("li.list-group-item")) {
                val id = element.selectFirst("a").attr("href")
                val name = element.select("span.sa-series-link__number").text()
                items.add(Episode(id = id, title = name))
            }
        } catch (exception: Exception) {
            Logger.logException(exception)
        }
        return items
    }

    override fun searchAnimes(keyword: String): MutableList<Anime> {
        val result = mutableListOf<Anime>()
        try {
            // The keyword is lowercased first, so "Naruto" and "naruto" send the same request.
            val sourceSync = Ytanime.instance.search(keyword.lowercase()).execute().body()!!
            val document = Jsoup.parse(sourceSync.string())
            for (element in document.select("div.video-card-body").select("a")) {
                val url = element.attr("href")
                // Removes a parenthesised part and trims, e.g. "One Piece (TV)" becomes "One
                // Piece"; the greedy match spans from the first "(" to the last ")".
                val title = element.text().replace(Regex("\\(.+\\)"), "").trim()
                result.add(
                    Anime(
                        url,
                        title,
                        "",
                        false,
                        "",
                        animeSource = animeSource
                    )
                )
            }
        } catch (exception: Exception) {
            Logger.logException(exception)
        }
        return result
    }

    override fun isSameStartYear(rawAnime: Anime, anime: Anime): Boolean = true

    override val animeSource: AnimeSource = AnimeSource.YTANIME
}
