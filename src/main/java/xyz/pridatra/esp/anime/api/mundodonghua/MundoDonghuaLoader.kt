/*
 * Scrapes a donghua site through AnimeApiClients and turns its pages into Anime, Episode and
 * LinkPlay objects. searchAnimes parses the search grid into Anime entries, resolveAnime fetches
 * the detail page to set the title, and loadEpisodes turns the episode-list anchors into Episodes
 * whose id is the link itself. emitLinkPlays fetches an episode page and passes it to
 * parseScriptLinks, which rewrites the packed eval scripts into JSON with toJsonScript and sends
 * each script to the handler chosen by a keyword in it. Handlers cut a server id out of the
 * script's pipe-separated words and push LinkPlay lists to the shared Emitter, either hls streams
 * read from m3u8 playlists or embed pages.
 */
package xyz.pridatra.esp.anime.api.mundodonghua

import android.util.Log
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import io.reactivex.Emitter
import org.jsoup.Jsoup
import unnamed.AnimeApiClients
import unnamed.Logger
import unnamed.extractBaseUrl
import unnamed.getServerCode
import xyz.pridatra.esp.anime.api.AnimeSource
import xyz.pridatra.esp.anime.api.Loader
import xyz.pridatra.esp.anime.model.Anime
import xyz.pridatra.esp.anime.model.Episode
import xyz.pridatra.esp.anime.model.LinkPlay

/**
 * animeSource is fixed to MUNDODONGHUA; its url prefixes search ids and its animeSourceCode starts
 * every link label built below.
 */
class MundoDonghuaLoader : Loader() {
    val logTag = "MundoDonghua_T"

    override val animeSource: AnimeSource
        get() = AnimeSource.MUNDODONGHUA

    override fun emitLinkPlays(episode: Episode, anime: Anime, emitter: Emitter<List<LinkPlay>>) {
        try {
            // A null body makes the !! throw, and the catch below then logs it with nothing
            // emitted.
            val bodyString = AnimeApiClients.getApi().pageSync(episode.id).execute().body()!!.string()
            // Exceptions thrown by any handler inside parseScriptLinks also land in this catch, so
            // scripts after the failing one are not processed.
            parseScriptLinks(bodyString, episode.id, emitter)
        } catch (e: Exception) {
            Log.d(logTag, "loadLinkPlaySync: ex " + e.message)
            Logger.log(e)
        }

    }

    override fun loadEpisodes(anime: Anime, episodeTitle: String): List<Episode> {
        val episodes = ArrayList<Episode>()
        try {
            val result = AnimeApiClients.getApi().pageSync(anime.id).execute().body()!!.string()

            val episodesContainer = Jsoup.parse(result)
            // Only anchors inside the scrolling episode list are read; if the container is absent
            // the selection is empty and so is the result.
            val episodeElementArray = episodesContainer.select("div.donghua-list-scroll").select("a")
            for (episodeElement in episodeElementArray) {
                // The href is the Episode id that emitLinkPlays later passes to pageSync.
                val id = episodeElement.attr("href")
                var nameEpisode = episodeElement.attr("href")
                // Keep only the last path segment of the link
                while (nameEpisode.contains("/")) {
                    // Each pass drops everything up to the first slash, e.g. "a/b/c-3" becomes
                    // "b/c-3" and then "c-3"; a trailing slash leaves an empty name.
                    nameEpisode = nameEpisode.substring(nameEpisode.indexOf("/") + 1, nameEpisode.length)
                }

                episodes.add(Episode(id, nameEpisode))
            }
        } catch (e: Exception) {
            Logger.log(e)
        }

        // Empty when the fetch or HTML parse failed, since the exception is logged and swallowed.
        return episodes
    }

    override fun searchAnimes(keyword: String): List<Anime> {
        Log.d(logTag, "searchSync:  donghua " + keyword.replace(" ", "%20").lowercase(Locale.ROOT))
        val animes = ArrayList<Anime>()
        try {
            // Only lowercasing and the space-to-%20 swap are applied, so "Soul Land" requests
            // /busquedas/soul%20land and other characters go out as typed.
            val text = AnimeApiClients.getApi().search("/busquedas/" + keyword.lowercase(Locale.ROOT).replace(" ", "%20")).execute().body()!!.string()
            val results = Jsoup.parse(text).select("div.sm-row").select("div.item")

            for (element in results) {
                val animeUrl = element.select("a").attr("href")
                val title = element.select("div.bottom-info").select("h5").text()
                // The href is appended to the value extractBaseUrl derives from animeSource.url,
                // and the result is the id later given to pageSync.
                val id = "${animeSource.url.extractBaseUrl()}$animeUrl"
                // Any badge text other than exactly "Donghua", including an empty badge, sets
                // singleAnime to true.
                val singleAnime = element.select("div.badge").text() != "Donghua"
                Log.d(logTag, "searchSync: title $title")

                animes.add(Anime(id, title, "", singleAnime, "", animeSource = this.animeSource))
            }

        } catch (e: Exception) {
            Log.d(logTag, "searchSync: donghua ex " + e.message)
            Logger.log(e)
        }

        return animes
    }

    /**
     * Only script tags containing "eval(functio" are converted; if the converted text is not valid
     * JSON, JSONArray throws and the exception reaches emitLinkPlays.
     */
    fun parseScriptLinks(text: String, episodeId: String, emitter: Emitter<List<LinkPlay>>) {
        val scriptElements = Jsoup.parse(text).select("script")
        for (element in scriptElements) {
            if (element.toString().contains("eval(functio")) {
                val jsonArray = JSONArray(toJsonScript(element.toString()))
                for (index in 0 until jsonArray.length()) {
                    val scriptText = jsonArray.getJSONObject(index).get("text").toString()
                    // Only the first matching branch runs, so order decides: a script containing
                    // both "tamamo" and "voe" goes to handleDailymotionServer, and scripts
                    // matching no keyword are skipped.
                    when {
                        scriptText.contains("tamamo") -> handleDailymotionServer(scriptText, episodeId, emitter)
                        scriptText.contains("asura") -> handleAsuraServer(scriptText, episodeId, emitter)
                        scriptText.contains("fmoon") || scriptText.contains("filemoon") -> handleFilemoonServer(scriptText, episodeId, emitter)
                        scriptText.contains("voe") || scriptText.contains("amagi") -> handleVoeServer(scriptText, episodeId, emitter)
                        scriptText.contains("vgembed") -> handleVgembedServer(scriptText, episodeId, emitter)
                        scriptText.contains("vhid") -> handleVidhideServer(scriptText, episodeId, emitter)
                        scriptText.contains("embedwish") -> handleEmbedWishServer(scriptText, episodeId, emitter)
                    }
                }
            }
        }
    }

    fun handleDailymotionServer(text: String, episodeId: String, emitter: Emitter<List<LinkPlay>>) {
        // The id is the pipe-delimited word right after "|GET|type|"; e.g. "...|GET|type|abc123|x"
        // yields "abc123".
        val serverId = text.substring(text.indexOf("|GET|type|") + "|GET|type|".length, text.length)
        val id = serverId.substring(0, serverId.indexOf("|"))
        // Three requests chain here: the site API returns a JSON array whose first url is a player
        // page, that page holds the video id, and the video service returns metadata with its
        // qualities; a failure in any of them throws out of this method.
        val bodyString = AnimeApiClients.getApi().getDonghua(id, episodeId).execute().body()!!.string()
        val jsonArrayLink = JSONArray(bodyString)
        val realServerUrl = jsonArrayLink.getJSONObject(0).getString("url")
        val embedHtml = AnimeApiClients.getApiMdNemonic().linkSync(realServerUrl).execute().body()!!.string()

        val dailymotionId = embedHtml.substring(embedHtml.indexOf("video:") + "video:".length, embedHtml.length).trim()
        // The text after "video:" is cut at the next comma and its quotes are removed, e.g. video:
        // "k7abc", gives k7abc.
        val dailymotionIdFormatted = dailymotionId.substring(0, dailymotionId.indexOf(",")).replace("\"", "")
        val metadataText = AnimeApiClients.getApiDailymotion().linkSync(dailymotionIdFormatted).execute().body()!!.string()

        val qualitiesJson = JSONObject(metadataText).getJSONObject("qualities")
        val autoQualities = qualitiesJson.getJSONArray("auto")
        for (y in 0 until autoQualities.length()) {
            val quality = autoQualities.getJSONObject(y)
            val urlStream = quality.get("url").toString()
            try {
                // Each auto quality url is fetched as a playlist after stripping the service host;
                // a failure here is logged and the loop moves on to the next quality.
                val linkText = AnimeApiClients.getApiDailymotion().m3u8Sync(urlStream.replace("https://www.dailymotion.com/", "")).execute().body()!!.string()
                val linesTr = linkText.trim().split(System.lineSeparator())
                for (i in linesTr.indices) {
                    val streamLine = linesTr[i]

                    if (!streamLine.startsWith("#EXT-X-STREAM")) continue
                    // The NAME attribute holds the quality; 6 is the length of NAME=" so e.g.
                    // NAME="480" gives 480.
                    var qualityStr = streamLine.substring(streamLine.indexOf("NAME=\"") + 6, streamLine.length)
                    qualityStr = qualityStr.substring(0, qualityStr.indexOf("\""))
                    // 720 is kept when the label is not a plain integer.
                    var value = 720
                    try {
                        value = Integer.parseInt(qualityStr)
                    } catch (ignored: Exception) {
                    }

                    // In an m3u8 master playlist the stream URI is the line after its
                    // #EXT-X-STREAM line, so that line is taken and relative URIs are skipped.
                    val link = linesTr[i + 1]
                    if (!link.startsWith("http")) continue
                    val name = "[" + animeSource.animeSourceCode + "][TM]"
                    // Each stream goes out as its own single-element list, so subscribers receive
                    // links one by one as they are found.
                    emitter.onNext(listOf(LinkPlay(link, name, value, isEmbed = false, type = "hls")))
                }
            } catch (e: Exception) {
                Log.d(logTag, "callDonghuaApi: ex m3u8 " + e.message)
            }

        }
    }

    fun handleAsuraServer(text: String, episodeId: String, emitter: Emitter<List<LinkPlay>>) {
        // The Asura id is the pipe-delimited word after "|thumbnail|".
        val serverId = text.substring(text.indexOf("|thumbnail|") + "|thumbnail|".length, text.length)
        val idAsura = serverId.substring(0, serverId.indexOf("|"))
        // Becomes true once the first client emits a stream, and it decides whether the second
        // client is tried.
        var isLinkAdd = false
        try {
            Log.d(logTag, "callDonghuaApi: idAsura $idAsura")
            val bodyAsura = AnimeApiClients.getApiMdNemonic().apiAsuraSync(idAsura).execute().body()!!.string()
            Log.d(logTag, "callDonghuaApi: bodyAsura $bodyAsura")
            val linesTrPlayer = bodyAsura.trim().split(System.lineSeparator())
            for (it in linesTrPlayer.indices) {
                val streamLinePlayer = linesTrPlayer[it]

                if (!streamLinePlayer.startsWith("#EXT-X-STREAM")) continue
                // The part before ",CODECS" is kept and then cut after each lowercase x, so
                // "...,RESOLUTION=1280x720,CODECS=..." ends as "720"; if CODECS comes first no x
                // remains and 720 is used.
                var qualityStrPlayer = streamLinePlayer.substring(0, streamLinePlayer.indexOf(",CODECS"))

                while (qualityStrPlayer.contains("x")) {
                    qualityStrPlayer = qualityStrPlayer.substring(qualityStrPlayer.indexOf("x") + 1, qualityStrPlayer.length)
                }

                var valuePlayer = 720
                try {
                    valuePlayer = Integer.parseInt(qualityStrPlayer)
                } catch (ignored: Exception) {
                }

                val linkPlayer = linesTrPlayer[it + 1]
                if (!linkPlayer.startsWith("http")) continue
                isLinkAdd = true
                val labelPlayer = "[" + animeSource.animeSourceCode + "][AS]"
                emitter.onNext(listOf(LinkPlay(linkPlayer, labelPlayer, valuePlayer, isEmbed = false, type = "hls")))
            }
        } catch (e: Exception) {
            Log.d(logTag, "callDonghuaApi: ex asura " + e.message)
        }

        // Fall back to the player API when the first source gave no links
        if (!isLinkAdd) {
            try {
                // Same parsing as the first pass but against the player client; links found here
                // do not touch isLinkAdd.
                val bodyPlayer = AnimeApiClients.getApiMdPlayer().apiAsuraSync(idAsura).execute().body()!!.string().trim()
                val linesTrPlayer = bodyPlayer.split(System.lineSeparator())
                for (it in linesTrPlayer.indices) {
                    val streamLinePlayer = linesTrPlayer[it]

                    if (!streamLinePlayer.startsWith("#EXT-X-STREAM")) continue
                    var qualityStrPlayer = streamLinePlayer.substring(0, streamLinePlayer.indexOf(",CODECS"))

                    while (qualityStrPlayer.contains("x")) {
                        qualityStrPlayer = qualityStrPlayer.substring(qualityStrPlayer.indexOf("x") + 1, qualityStrPlayer.length)
                    }

                    var valuePlayer = 720
                    try {
                        valuePlayer = Integer.parseInt(qualityStrPlayer)
                    } catch (ignored: Exception) {
                    }

                    val linkPlayer = linesTrPlayer[it + 1]
                    if (!linkPlayer.startsWith("http")) continue
                    val labelPlayer = "[" + animeSource.animeSourceCode + "][AS]"
                    emitter.onNext(listOf(LinkPlay(linkPlayer, labelPlayer, valuePlayer, isEmbed = false, type = "hls")))
                }
            } catch (e: Exception) {
                Log.d(logTag, "callDonghuaApi: ex asura " + e.message)
            }
        }
    }

    fun handleFilemoonServer(text: String, episodeId: String, emitter: Emitter<List<LinkPlay>>) {
        // The id is the word after "|https|". An embed page is emitted with isEmbed set and a
        // fixed quality of 720, not a direct hls stream.
        val serverId = text.substring(text.indexOf("|https|") + "|https|".length, text.length)
        val idFilemoon = serverId.substring(0, serverId.indexOf("|"))
        // Only a URL is built from the id, with no request made here.
        val linkFilemoon = "https://filemoon.sx/e/$idFilemoon"
        Log.d(logTag, "handlerFmoonServer: $linkFilemoon")
        val name = "[" + animeSource.animeSourceCode + "][FM]"
        val element = LinkPlay(linkFilemoon, name, 720, isEmbed = true)
        emitter.onNext(listOf(element))
    }

    fun handleEmbedWishServer(text: String, episodeId: String, emitter: Emitter<List<LinkPlay>>) {
        // The id is extracted the same way as in handleFilemoonServer, the word after "|https|",
        // and it is emitted as an embed at 720.
        val serverId = text.substring(text.indexOf("|https|") + "|https|".length, text.length)
        val idWish = serverId.substring(0, serverId.indexOf("|"))
        val linkWish = "https://embedwish.com/e/$idWish"
        val name = "[" + animeSource.animeSourceCode + "][EW]"
        val element = LinkPlay(linkWish, name, 720, isEmbed = true)
        emitter.onNext(listOf(element))
    }

    fun handleVidhideServer(text: String, episodeId: String, emitter: Emitter<List<LinkPlay>>) {
        // Here the id follows "|com|" instead of "|https|".
        val serverId = text.substring(text.indexOf("|com|") + "|com|".length, text.length)
        val idVhide = serverId.substring(0, serverId.indexOf("|"))
        val linkVhide = "https://vidhidepro.com/v/$idVhide"
        Log.d(logTag, "handlerVhideServer: linkVhide $linkVhide")
        val name = "[" + animeSource.animeSourceCode + "][VH]"
        val element = LinkPlay(linkVhide, name, 720, isEmbed = true)
        emitter.onNext(listOf(element))
    }

    fun handleVoeServer(text: String, episodeId: String, emitter: Emitter<List<LinkPlay>>) {
        val serverId = text.substring(text.indexOf("|https|") + "|https|".length, text.length)
        val idVoe = serverId.substring(0, serverId.indexOf("|"))
        val linkVoe = "https://voe.sx/e/$idVoe"
        // The label suffix comes from getServerCode on the built link, unlike the fixed codes of
        // the other handlers.
        val name = "[" + animeSource.animeSourceCode + "][" + linkVoe.getServerCode() + "]"
        val element = LinkPlay(linkVoe, name, 720, isEmbed = true)
        emitter.onNext(listOf(element))
    }


    fun handleVgembedServer(text: String, episodeId: String, emitter: Emitter<List<LinkPlay>>) {
        // Same "|https|" extraction as the other embed handlers, labelled VB.
        val serverId = text.substring(text.indexOf("|https|") + "|https|".length, text.length)
        val idVgembed = serverId.substring(0, serverId.indexOf("|"))
        val linkVgembed = "https://vgembed.com/e/$idVgembed"
        val name = "[" + animeSource.animeSourceCode + "][VB]"
        val element = LinkPlay(linkVgembed, name, 720, isEmbed = true)
        emitter.onNext(listOf(element))
    }

    // Turns the packed eval scripts of the page into a JSON array of {"text": ...} objects
    fun toJsonScript(scriptHtml: String): String {
        // Everything after the last "}))" is dropped, so trailing markup such as the closing
        // script tag never enters the JSON.
        val scriptToConvert = scriptHtml.substring(0, scriptHtml.lastIndexOf("}))") + "}))".length)
        // Quotes are stripped so each script fits inside a JSON string.
        // "<script>eval(function(p){...}))" becomes [{"text":"eval(function(p){...}))"}\n].
        return scriptToConvert.plus("\n]")
                .replace("\"", "")
                .replace("<script>", "[")
                .replace("eval(function", "{\"text\":\"eval(function")
                .replace("}))", "}))\"},")
                .replace("\"},\n]", "\"}\n]")
    }

    fun encodeUrl(url: String): String {
        // Matches runs of non-ASCII characters; each run is percent-encoded as UTF-8 while ASCII,
        // slashes and spaces included, stays as it is, e.g. "/d/ñ" becomes "/d/%C3%B1".
        val regex = "[^\\x00-\\x7F]+".toRegex()

        return url.replace(regex) {
            URLEncoder.encode(it.value, "UTF-8")
        }
    }

    /**
     * Start years are not compared for this source, so every pair counts as a match.
     */
    override fun isSameStartYear(rawAnime: Anime, anime: Anime) = true

    override fun resolveAnime(anime: Anime): Anime {
        Log.d(logTag, "loadDetail: MundoDonghuaLoader")
        // If the fetch fails, the anime is returned as it was.
        var text = ""
        try {
            // encodeUrl percent-encodes any non-ASCII parts of the id before the request.
            text = AnimeApiClients.getApi().pageSync(encodeUrl(anime.id)).execute().body()!!.string()
        } catch (e: Exception) {
            Logger.log(e)
            return anime
        }
        // The title is the text of div.sf inside section.content-wrap, and it becomes empty if
        // either element is missing.
        val textHtml = Jsoup.parse(text).select("section.content-wrap").select("div.sf").text()
        // apply changes the passed Anime itself and returns that same instance.
        return anime.apply { title = textHtml }
    }
}
