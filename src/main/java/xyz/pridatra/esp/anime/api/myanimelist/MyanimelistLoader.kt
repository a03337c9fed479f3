/*
 * Scrapes MyAnimeList HTML pages and its search JSON to fill the app's Anime, Episode and Category
 * models for the Loader contract. Each network method calls MyanimelistApi synchronously with
 * execute(), parses the body with Jsoup or org.json, and catches exceptions through Logger,
 * returning whatever it had gathered by then. resolveAnime sets isSingleAnime, urlLoadEpisode and
 * slug on the Anime. loadEpisodes and getEmptyAnimeListObservable read those fields, so
 * resolveAnime has to run on an Anime first. Ids and paths with non-ASCII text go through
 * encodeUrl before they are requested.
 */
package xyz.pridatra.esp.anime.api.myanimelist

import android.util.Log
import java.net.URLEncoder
import org.json.JSONObject
import unnamed.ColorCategories
import unnamed.GenreItem
import org.jsoup.Jsoup
import unnamed.Logger
import unnamed.MyanimelistApi
import unnamed.findGroup
import unnamed.findMatch
import io.reactivex.Observable
import unnamed.SourceFilter
import unnamed.normalizeImageUrl
import xyz.pridatra.esp.anime.api.AnimeSource
import xyz.pridatra.esp.anime.api.Loader
import xyz.pridatra.esp.anime.model.Anime
import xyz.pridatra.esp.anime.model.Category
import xyz.pridatra.esp.anime.model.Episode

class MyanimelistLoader : Loader() {

    /**
     * A single entry gets one Episode whose id is the anime id and whose name is empty. Otherwise
     * the count comes from the "span.fs10" text on the episode page, and the season number is
     * attached to each episode.
     */
    override fun loadEpisodes(anime: Anime, episodeTitle: String): List<Episode> {
        val episodes = ArrayList<Episode>()
        if (anime.isSingleAnime) {
            episodes.add(Episode(anime.id, ""))
        } else {
            try {
                // The season number is read from the lowercased title, so "Foo Season 2" gives 2.
                // A title without a season number uses the "0" fallback.
                val season = anime.title.lowercase().findGroup("season\\s?(\\d+)", 1, "0").toInt()
                val response = MyanimelistApi.instance()
                    .page(anime.urlLoadEpisode, encodeUrl(anime.id))
                    .execute()
                val document = Jsoup.parse(response.body()!!.string())
                var totalEpisodes = 1
                val text: String =
                    document.selectFirst("span.fs10").text().replace(",", "")
                // Commas are removed first so counts like "1,000" parse. Some traced cases:
                // "(0/24)" gives 24 from the second group, "(5/?)" gives 5, and "(0/?)" keeps the
                // default of 1. If no slash pattern is found, no episodes are added.
                if (text.findMatch("(\\d+)\\/([^\\)]+)").length > 0) {
                    val group1 = text.findGroup("(\\d+)\\/([^\\)]+)", 1).toInt()
                    val group2 = text.findGroup("(\\d+)\\/([^\\)]+)", 2)
                    if (group1 == 0 && group2.matches(Regex("\\d+")))
                        totalEpisodes = group2.toInt()
                    else if (group1 != 0)
                        totalEpisodes = group1
                    var i = 0
                    // Episode ids are urlLoadEpisode, then "_", then a zero-based index, while
                    // names are one-based. For example, 3 episodes give ids ending in _0, _1 and
                    // _2, named 1, 2 and 3.
                    while (i < totalEpisodes) {
                        episodes.add(
                            Episode(
                                anime.urlLoadEpisode + "_" + i,
                                (i + 1).toString(),
                                season = season
                            )
                        )
                        i++
                    }
                }
            } catch (e: Exception) {
                Logger.log(e)
            }
        }
        return episodes
    }

    /**
     * The passed Anime is changed in place and returned. If a step throws, the fields set before
     * it stay set and the anime is still returned.
     */
    override fun resolveAnime(anime: Anime): Anime {
        try {
            val response = MyanimelistApi.instance()
                .detail(encodeUrl(anime.id))
                .execute()
            val content = response.body()!!.string()
            val document = Jsoup.parse(content)
            val type = document.select("div#content").text().findGroup(
                "Type:\\s?([^\\s]+)",
                1
            )
            // matches() needs the whole string, so only the exact types TV, ONA or OVA count as
            // series. Any other type, such as Movie, marks the entry as single.
            anime.isSingleAnime = !type.matches(Regex("TV|ONA|OVA"))
            // The year is searched in the raw HTML. The first four digits after the comma that
            // follows "Aired" are taken, so "Aired: Apr 3, 2016 to ..." gives 2016.
            anime.year = content.findGroup("Aired[^,]+,\\s?(\\d{4})", 1)
            anime.totalEpisodes = document.select("div.spaceit").text().findGroup(
                "Episodes:\\s?(\\d+)",
                1
            )
            val categories = ArrayList<Category>()
            // Genre hrefs on the page are relative, so the base URL is put in front to make each
            // Category's address absolute.
            val genres = document.select("a[href~=/genre/]")
            for (genre in genres) {
                categories.add(
                    Category(
                        MyanimelistApi.baseUrl() + genre.attr("href"),
                        genre.text(),
                        ColorCategories.random(),
                        animeSource
                    )
                )
            }
            anime.categories = categories

            // This pass stores the names without trimming. The second pass below writes over them
            // with trimmed text, so the trimmed values are the ones that remain.
            for (element in document.select("div.spaceit_pad")) {
                if (element.toString().contains("Japanese:")) {
                    val originalName: String = element.text()
                    anime.originalName = originalName.replace("Japanese:", "")
                    Log.d("TAG", "loadDetail: originalName ${anime.originalName}")
                } else if (element.toString().contains("English:")) {
                    val englishText: String = element.text()
                    anime.englishName = englishText.replace("English:", "")
                    Log.d("TAG", "loadDetail: English ${anime.englishName}")
                }
            }
            anime.rate = document.select("span[itemprop=ratingValue]").text()
            anime.rateCount = document.select("span[itemprop=ratingCount]").text()
            anime.description = document.select("p[itemprop=description]").text()
            // The query string is cut off before "/episode" is appended. For example,
            // ".../123/Name?x=1" becomes ".../123/Name/episode", which loadEpisodes requests.
            anime.urlLoadEpisode = encodeUrl(anime.id.replace("\\?.+".toRegex(), "") + "/episode")
            // The slug is the href of the first link whose href contains "userrecs".
            // getEmptyAnimeListObservable later requests it as a page path.
            anime.slug = encodeUrl(document.selectFirst("a[href~=userrecs]").attr("href"))

            for (element in document.select("div.spaceit_pad")) {
                if (element.toString().contains("Japanese:")) {
                    val originalName: String = element.text()
                    anime.originalName = originalName.replace("Japanese:", "").trim()
                    Log.d("TAG", "loadDetail: originalName ${anime.originalName}")
                } else if (element.toString().contains("English:")) {
                    val englishText: String = element.text()
                    anime.englishName = englishText.replace("English:", "").trim()
                }
            }

        } catch (e: java.lang.Exception) {
            Logger.log(e)
        }
        return anime
    }

    /**
     * Observable.create runs this body on each subscription, so every subscriber sets off its own
     * request. One list is emitted and then completion, even after a failure, in which case the
     * list is empty or partial.
     */
    override val sourceFilters: Observable<List<SourceFilter>>
        get() = Observable.create { source ->
            val items: MutableList<GenreItem> = ArrayList()
            try {
                val response =
                    MyanimelistApi.instance().genres().execute()
                val document = Jsoup.parse(response.body()!!.string())
                val genresHeader = document.select("div.anime-manga-search").select("div.normal_header")
                val genres = document.select("div.genre-link")
                var index = 0
                for (item in genres) {
                    // Headers and genre-link blocks are paired by position, so the nth block takes
                    // the nth header under "div.anime-manga-search".
                    val headerElement = genresHeader[index++]
                    // Anchor children are removed so that the header text keeps only the heading
                    // words.
                    headerElement.select("a").remove()
                    val header = headerElement.text()
                    // A section whose heading contains "Rankings" is skipped together with all of
                    // its links.
                    if (!header.contains("Rankings")) {
                        items.add(GenreItem(true, header))
                        for (link in item.select("a.genre-name-link")) {
                            val path = link.attr("href")
                            val title = link.text()
                            // The greedy parenthesis pattern removes trailing counts, so "Action
                            // (4,521)" becomes "Action".
                            val genreName = title.replace("\\(.+\\)".toRegex(), "").trim()
                            // contains() with a regex matches anywhere in the name, so any genre
                            // name containing "hentai" or "ecchi" is left out.
                            if (genreName.lowercase().contains("hentai|ecchi".toRegex())) continue
                            items.add(
                                GenreItem(
                                    Category(
                                        path,
                                        genreName,
                                        ColorCategories.random(),
                                        animeSource
                                    )
                                )
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.log(e)
            }
            source.onNext(items)
            source.onComplete()
        }

    override val animeSource: AnimeSource
        get() = AnimeSource.MYANIMELIST

    /**
     * The slug from resolveAnime is used as the page path. Each table in the
     * "div.js-scrollfix-bottom-rel" area becomes one Anime made from its first link, the data-src
     * of its image and its bold title. The related entries are built as non-single with an empty
     * rate.
     */
    override fun getEmptyAnimeListObservable(anime: Anime): Observable<List<Anime>> {
        return Observable.create { source ->
            val animes: MutableList<Anime> = java.util.ArrayList<Anime>()
            try {
                val response = MyanimelistApi.instance()
                    .page(anime.slug, encodeUrl(anime.id))
                    .execute()
                val document = Jsoup.parse(response.body()!!.string())
                val elements = document.select("div.js-scrollfix-bottom-rel").select("table")
                for (element in elements) {
                    val link = element.selectFirst("a").attr("href")
                    val thumbnail = element.selectFirst("img").attr("data-src")
                        .normalizeImageUrl()
                    // Parenthesized parts are cut from the bold title, as they are for genre
                    // names.
                    val title = element.selectFirst("strong").text()
                        .replace("\\(.+\\)".toRegex(), "").trim()
                    animes.add(Anime(link, title, thumbnail, false, "", animeSource = animeSource))
                }
            } catch (e: Exception) {
                Logger.log(e)
            }
            source.onNext(animes)
            source.onComplete()
        }
    }

    /**
     * Only the first category of the JSON result is read. getString and getJSONObject throw on a
     * missing key, which stops the loop and returns the entries built before it.
     */
    override fun searchAnimes(keyword: String): List<Anime> {
        val animes: MutableList<Anime> = ArrayList<Anime>()
        try {
            val response = MyanimelistApi.instance().search(keyword).execute()
            val json = JSONObject(response.body()!!.string())
            val elements = json.getJSONArray("categories").getJSONObject(0).getJSONArray("items")
            val size = elements.length()
            for (i in 0 until size) {
                val element = elements.getJSONObject(i)
                val url = element.getString("url")
                val title = element.getString("name").replace("\\(.+\\)".toRegex(), "").trim()
                val id = element.getString("id")
                val thumbnailUrl = element.getString("image_url").normalizeImageUrl()
                val payload = element.getJSONObject("payload")
                val year = payload.getString("start_year")
                val type = payload.getString("media_type")
                // This uses the same TV, ONA or OVA rule as resolveAnime, applied to the payload's
                // media_type.
                val isSingleAnime = !type.matches("TV|ONA|OVA".toRegex())
                val rate = payload.getString("score")
                animes.add(
                    Anime(
                        url,
                        title,
                        thumbnailUrl,
                        isSingleAnime,
                        rate,
                        year = year,
                        animeSource = animeSource
                    )
                )
            }
        } catch (e: java.lang.Exception) {
            Logger.log(e)
        }
        return animes
    }

    // Percent-encodes every run of non-ASCII characters in the URL.
    fun encodeUrl(url: String): String {
        // Only runs of characters above 0x7F are encoded as UTF-8, and ASCII such as "/", "?" and
        // spaces passes through unchanged. For example, "é" becomes "%C3%A9".
        return Regex("[^\\x00-\\x7F]+").replace(url) {
            URLEncoder.encode(it.value, "UTF-8")
        }
    }

}
