/*
 * Scrapes a second anime site through AnimeHay.instance.api for listings, category filters,
 * details, search and playable links. The companion functions are the bodies of Observable.create.
 * The first emits the first anime of the series listing, the second emits the genre links as
 * filters, and the third emits the listing of an anime's randomCategory; each ends with onComplete
 * even after an error. emitLinkPlays visits every iframe on the episode page and picks a path by
 * the form of its src: the P2P playlist, a player page, an HLS master playlist or a Base64 link
 * parameter. After the iframes it always tries parseLinkSources on the page as well. Most of these
 * paths end in parseHlsPlaylist, which turns the variants of a master playlist into LinkPlay
 * entries. Results arrive as one list per source, and no link-loading method here calls
 * onComplete.
 */
package unnamed

import io.reactivex.Emitter
import io.reactivex.Observable
import org.jsoup.Jsoup
import android.util.Base64
import java.util.regex.Pattern
import org.json.JSONArray
import xyz.pridatra.esp.anime.api.AnimeSource
import xyz.pridatra.esp.anime.api.Loader
import xyz.pridatra.esp.anime.model.Anime
import xyz.pridatra.esp.anime.model.Category
import xyz.pridatra.esp.anime.model.Episode
import xyz.pridatra.esp.anime.model.LinkPlay

class AnimeHayLoader : Loader() {
    companion object {
        /**
         * Runs once for each subscription to emptyAnimeObservable and does its network work on the
         * subscribing thread.
         */
        private fun loadFirstAnime(emitter: Emitter<Anime>) {
            try {
                val url = AnimeHay.instance.baseUrl + "/phim-bo"
                val r = AnimeHay.instance.api.fetch(url, AnimeHay.instance.baseUrl).execute()
                val animes = parseAnimes(r.body()!!.string())
                // Only the first parsed anime is emitted. An empty page or an error leads straight
                // to onComplete, with no item.
                if (animes.isNotEmpty()) {
                    emitter.onNext(animes[0])
                }
            } catch (e: Exception) {
                Logger.logError(e)
            }
            emitter.onComplete()
        }

        /**
         * The companion has no instance of its own, so the loader is passed in only to supply
         * animeSource.
         */
        private fun loadCategories(self: AnimeHayLoader, emitter: Emitter<List<SourceFilter>>) {
            val items = arrayListOf<CategoryItem>()
            try {
                val r =
                    AnimeHay.instance.api.get(AnimeHay.instance.baseUrl)
                val doc = Jsoup.parse(ResponseText.read(r))

                // Keeps the dropdown anchors whose href matches /the-loai/; in jsoup, ~= tests the
                // attribute against a regex.
                val categoryLinks =
                    doc.select("div.dropdown-menu").select("a[href~=/the-loai/]")
                for (item in categoryLinks) {
                    items.add(
                        CategoryItem(
                            Category(
                                item.attr("href"),
                                item.text(),
                                ColorCategories.random(),
                                self.animeSource
                            )
                        )
                    )
                }
            } catch (e: Exception) {
                Logger.logError(e)
            }
            // Emitted outside the try, so subscribers always get a list, which may be partial or
            // empty after a failure.
            emitter.onNext(items)
            emitter.onComplete()
        }

        private fun loadCategoryAnimes(anime: Anime, emitter: Emitter<List<Anime>>) {
            val category = anime.randomCategory
            if (category != null) {
                try {
                    // The category id is used directly as the URL to fetch, with the base URL as
                    // referer.
                    val r = AnimeHay.instance.api.fetch(
                        category.id, AnimeHay.instance.baseUrl
                    ).execute()
                    emitter.onNext(parseAnimes(r.body()!!.string()))
                } catch (e: Exception) {
                    e.printStackTrace()
                    // On failure an empty list is emitted, so subscribers still receive exactly
                    // one value before completion.
                    emitter.onNext(emptyList())
                }
            } else {
                emitter.onNext(arrayListOf())
            }
            emitter.onComplete()
        }
    }

    override val emptyAnimeObservable: Observable<Anime>
        get() = Observable.create { e -> loadFirstAnime(e) }

    override fun emitLinkPlays(
        episode: Episode,
        anime: Anime,
        emitter: Emitter<List<LinkPlay>>
    ) {
        try {
            // The episode URL serves as both the page to fetch and its referer.
            val r = AnimeHay.instance.api.fetch(episode.id, episode.id).execute()
            val htmlDetail = r.body()!!.string()
            // Matches a whole iframe tag up to its closing tag; [^<]+ means that a tag with nested
            // markup is not matched.
            val mp = Pattern.compile("<iframe[^<]+<\\/iframe>")
            val mIframe = mp.matcher(htmlDetail)
            while (mIframe.find()) {
                val iframe = mIframe.group()
                // The fourth argument is the value used when the tag has no src.
                var src = findGroup(iframe, "src=\"([^\"]+)", 1, "")
                // A protocol-relative src gets the scheme of the episode URL, a root-relative one
                // its scheme and host.
                if (src.startsWith("//")) src = episode.id.substringBefore("//") + src
                else if (src.startsWith("/")) src = extractBaseUrl(episode.id) + src
                Logger.logDebug("ANIMEHAY", src)
                if (src.isNotEmpty()) {
                    // A src containing a /play/ segment, for example /play/abc123, is a P2P
                    // player; continue skips every branch below.
                    if (findGroup(src, "\\/play\\/([^\\/]+)", 1, "").isNotEmpty()) {
                        loadP2pLinks(src, episode.id, emitter)
                        continue
                    }

                    // The player page keeps its file in data-file on div.videoplayerDetail; m3u8
                    // files are expanded with src as referer, and mp4 files are emitted directly.
                    if (src.contains("cca.php")) {
                        val r2 = AnimeHay.instance.api.fetch(src, episode.id).execute()
                        val doc = Jsoup.parse(r2.body()!!.string())
                        val video = doc.selectFirst("div.videoplayerDetail")
                        if (video != null) {
                            val file = video.attr("data-file")
                            if (file.isNotEmpty()) {
                                if (file.endsWith("m3u8")) {
                                    parseHlsPlaylist(file, src, emitter)
                                } else if (file.endsWith("mp4")) {
                                    emitter.onNext(
                                        listOf(
                                            LinkPlay(
                                                link = file,
                                                label = "[" + animeSource.animeSourceCode + "][DR]",
                                                userAgent = UserAgents.random(false)
                                            )
                                        )
                                    )
                                }
                            }
                        }
                    } else if (src.contains("ojist")) {
                        val r2 = AnimeHay.instance.api.fetch(src, episode.id).execute()
                        // The URL of the final request after redirects, used as the base for
                        // relative paths and as the referer.
                        val realUrl = r2.raw().request.url.toString()
                        val doc = r2.body()!!.string()
                        // For text such as file": "/v/x.m3u8", the [^"]+ skips the colon and
                        // space, and the group captures /v/x.m3u8.
                        var m3u8 = findGroup(doc, "file\"[^\"]+\"([^\"]+)", 1)
                        if (!m3u8.startsWith("http")) {
                            //get base url
                            m3u8 = findMatch(realUrl, "https?:\\/\\/[^\\/]+") + m3u8
                        }
                        emitter.onNext(
                            listOf(
                                LinkPlay(
                                    link = m3u8,
                                    label = "[" + animeSource.animeSourceCode + "][DR]",
                                    referer = realUrl
                                )
                            )
                        )
                    } else if (src.contains("lotus".toRegex())) {
                        // Playlist URLs are expanded directly; any other URL that does not end in
                        // .mp4 is treated as a page that contains a playlist.
                        if (src.endsWith("m3u8")) {
                            parseHlsPlaylist(src, episode.id, emitter)
                        } else if (!src.endsWith(".mp4")) {
                            loadM3u8Page(src, episode.id, emitter)
                        }
                    } else {
                        // the link= parameter carries a Base64-encoded video URL
                        val encodedLink = findGroup(src, "link=(.+)", 1)
                        // Without a link= parameter, this iframe emits nothing.
                        if (encodedLink.isNotEmpty()) {
                            Logger.logDebug("ANIMEHAY EMBED", src)
                            // Text that is not valid Base64 makes decode throw, which ends the
                            // whole method through the outer catch.
                            val file = String(Base64.decode(encodedLink, Base64.DEFAULT))
                            // A decoded URL that contains "lotus" and ends in m3u8 is expanded
                            // into its variants; every other decoded URL is emitted as a single
                            // 720 entry.
                            if (file.contains("lotus")) {
                                if (file.endsWith("m3u8")) {
                                    parseHlsPlaylist(file, episode.id, emitter)
                                } else {
                                    emitter.onNext(
                                        listOf(
                                            LinkPlay(
                                                link = file,
                                                label = "[" + animeSource.animeSourceCode + "][DR]",
                                                quality = 720
                                            )
                                        )
                                    )
                                }
                            } else {
                                emitter.onNext(
                                    listOf(
                                        LinkPlay(
                                            link = file,
                                            label = "[" + animeSource.animeSourceCode + "][DR]",
                                            quality = 720
                                        )
                                    )
                                )
                            }
                        }
                    }
                }
            }
            //Check get source
            parseLinkSources(htmlDetail, episode.id, emitter)

        } catch (e: Exception) {
            // Any exception inside the loop also skips the remaining iframes and the
            // parseLinkSources call.
            Logger.logError(e)
        }
    }

    override fun loadEpisodes(anime: Anime, episodeTitle: String): List<Episode> {
        return anime.episodes
    }

    /**
     * Each subscription scrapes the home page again through loadCategories.
     */
    override val sourceFilters: Observable<List<SourceFilter>>
        get() = Observable.create { e -> loadCategories(this, e) }

    override val timeout: Long
        get() = 0

    override val animeSource: AnimeSource
        get() = AnimeSource.ANIMEHAY

    override fun getEmptyAnimeListObservable(anime: Anime): Observable<List<Anime>> {
        return Observable.create { e -> loadCategoryAnimes(anime, e) }
    }

    /**
     * parseDetail builds the result; if the request fails, the anime is returned unchanged.
     */
    override fun resolveAnime(anime: Anime): Anime {
        try {
            val r = AnimeHay.instance.api.fetch(anime.id, AnimeHay.instance.baseUrl).execute()
            return parseDetail(r.body()!!.string(), anime)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return anime
    }

    override fun searchAnimes(keyword: String): List<Anime> {
        try {
            // The keyword becomes a path slug, so "One Piece" is fetched as one-piece.
            val call = AnimeHay.instance.api.fetch(keyword.lowercase().replace(" ", "-"))
            return parseAnimes(ResponseText.read(call))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return emptyList()
    }

    /**
     * Tries three page formats in order: bare mp4 file entries, a sources JSON array with labels,
     * and finally a sources array whose first entry is a playlist.
     */
    fun parseLinkSources(html: String, episode: String, emitter: Emitter<List<LinkPlay>>) {
        try {
            // Matches file": "X.mp4"; the \" escapes are plain quotes to the regex, and the greedy
            // .+ can span several entries on one line.
            if (findGroup(html, "file\\\": \\\"(.+\\.mp4)\"", 1, "").isNotEmpty()) {
                val list = ArrayList<LinkPlay>()
                val p = Pattern.compile("file\\\": \\\"(.+\\.mp4)\"")
                val m = p.matcher(html)
                while (m.find()) {
                    val file = m.group(1)
                    list.add(
                        LinkPlay(
                            link = file,
                            label = "[" + AnimeSource.ANIMEHAY.animeSourceCode + "][DR]",
                            userAgent = UserAgents.random(false)
                        )
                    )
                }
                // All mp4 files found go out in one list, and the return skips the two later
                // formats.
                emitter.onNext(list)
                return
            }

            // Captures a flat JSON array that begins with [{ after the word "source", for example
            // sources: [{"file":"x","label":"480p"}]; nested brackets do not match.
            if (findGroup(html, "source[^\\[\\]]+(\\[\\{[^\\[\\]]+\\])", 1).isNotEmpty()) {
                val p = Pattern.compile("source[^\\[\\]]+(\\[\\{[^\\[\\]]+\\])")
                val m = p.matcher(html)
                while (m.find()) {
                    val sources = m.group(1)
                    // Escaped quotes are unescaped first, so that arrays embedded inside
                    // JavaScript strings still parse.
                    val arr = JSONArray(sources.replace("\\\"", "\""))
                    val list = ArrayList<LinkPlay>()
                    for (i in 0 until arr.length()) {
                        val obj = arr.getJSONObject(i)
                        val file = obj.getString("file")
                        // Without a label, the quality is 720. With a label, "1080p" gives 1080,
                        // and a label without that pattern falls back to the "360" passed to
                        // findGroup.
                        var quality: Int = 720
                        if (obj.has("label")) {
                            val label = obj.getString("label")
                            quality = findGroup(label, "(\\d+)p", 1, "360").toInt()
                        }

                        list.add(
                            LinkPlay(
                                link = file,
                                label = "[" + AnimeSource.ANIMEHAY.animeSourceCode + "][DR]",
                                quality = quality,
                                referer = episode,
                                range = "bytes=0-"
                            )
                        )
                    }
                    // Each matched array is emitted as its own list.
                    emitter.onNext(list)
                }
            } else {
                // The array may span newlines but ends at the first "]". When no array is found,
                // the empty string makes JSONArray throw, and the catch prints the stack trace.
                var sources = findGroup(html, "sources\\\": (\\[(\\n|[^\\]])+\\])", 1, "")
                // Only the first entry's file is used, and it is passed on only when it ends in
                // m3u8.
                val m3u8 = JSONArray(sources).getJSONObject(0).getString("file")
                if (m3u8.endsWith("m3u8")) {
                    parseHlsPlaylist(m3u8, episode, emitter)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun loadP2pLinks(url: String, referer: String, emitter: Emitter<List<LinkPlay>>) {
        try {
            // Follows redirects and keeps the final request URL as the player URL.
            val playerUrl = AnimeHay.instance.api.fetch(url, referer)
                .execute().raw().request.url.toString()
            if (playerUrl.isNotEmpty()) {
                val baseUrl = findMatch(playerUrl, "https?:\\/\\/[^\\/]+")
                val id = findMatch(playerUrl, "(?<=id\\=).+")
                // Builds the playlist path from everything after "id="; for example id=abc gives
                // /hls/abc/abc.playlist.m3u8 on the player's host.
                val playlistUrl = "$baseUrl/hls/$id/$id.playlist.m3u8"
                val r2 = AnimeHay.instance.api.fetch(playlistUrl, playerUrl)
                    .execute()
                // Needs BANDWIDTH directly before RESOLUTION; it captures the height and the URI
                // on the next line, so RESOLUTION=1280x720 gives quality 720.
                val p = Pattern.compile("#EXT-X-STREAM-INF:BANDWIDTH=\\d+,RESOLUTION=\\d+x(\\d+)\\n(.+)")
                val m = p.matcher(r2.body()!!.string())
                val list = ArrayList<LinkPlay>()
                while (m.find()) {
                    val quality = m.group(1).toInt()
                    // The variant URI is appended to the scheme and host, so only root-relative
                    // URIs resolve correctly.
                    val m3u8 = baseUrl + m.group(2)
                    list.add(
                        LinkPlay(
                            link = m3u8,
                            label = "[" + AnimeSource.ANIMEHAY.animeSourceCode + "][P2P]",
                            referer = playerUrl,
                            quality = quality
                        )
                    )
                }
                // Emitted even when no variant matched, which gives an empty list.
                emitter.onNext(list)

            }
        } catch (e: Exception) {
            Logger.logError(e)
        }
    }

    fun loadM3u8Page(url: String, referer: String, emitter: Emitter<List<LinkPlay>>) {
        try {
            val r = AnimeHay.instance.api.get(url).execute()
            val result = r.body()!!.string()

            // Looks for an http URL ending in .m3u8 after the word "link" on the same line;
            // otherwise it falls back to the player div's data-file.
            var m3u8 = findGroup(result, "link.+(http.+\\.m3u8)", 1)
            if (m3u8.isEmpty()) {
                val doc = Jsoup.parse(result)
                val video = doc.selectFirst("div.videoplayerDetail")
                if (video != null) {
                    m3u8 = video.attr("data-file")
                }
            }
            // The page URL becomes the referer for the playlist request.
            parseHlsPlaylist(m3u8, url, emitter)
        } catch (e: Exception) {
            Logger.logError(e)
        }

    }

    fun parseHlsPlaylist(m3u8: String, referer: String, emitter: Emitter<List<LinkPlay>>) {
        val list = ArrayList<LinkPlay>()
        try {
            // Playlist URLs containing "lotus" are requested with a fixed referer; all others use
            // a plain get.
            val r = if (m3u8.contains("lotus")) {
                AnimeHay.instance.api.fetch(m3u8, "https://lotus.vn").execute()
            } else AnimeHay.instance.api.get(m3u8).execute()
            // Captures the height from RESOLUTION=WxH on any STREAM-INF line, together with the
            // URI on the following line; for example 1920x1080 gives 1080.
            val p = Pattern.compile("#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+)\\n(.+)")
            val m = p.matcher(r.body()!!.string())
            while (m.find()) {
                val quality = m.group(1).toInt()
                // The variant URI is used exactly as written in the playlist, without being
                // resolved against the playlist URL.
                val fileM3u8 = m.group(2)
                val pl = LinkPlay(
                    link = fileM3u8,
                    label = "[" + AnimeSource.ANIMEHAY.animeSourceCode + "][ST]",
                    quality = quality,
                    userAgent = UserAgents.random(false)
                )
                // Variants whose URL contains "lotuscdn" get the same fixed referer and origin
                // headers.
                if (fileM3u8.contains("lotuscdn")) {
                    pl.referer = "https://lotus.vn"
                    pl.origin = "https://lotus.vn"
                }
                list.add(pl)
            }
        } catch (e: Exception) {
            Logger.logError(e)
        }
        // Sits outside the try, so a list is always emitted, and it is empty if the fetch or the
        // parsing failed.
        emitter.onNext(list)
    }
}
