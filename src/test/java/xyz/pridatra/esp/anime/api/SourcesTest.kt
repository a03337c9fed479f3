package xyz.pridatra.esp.anime.api

import android.os.Looper
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.internal.util.OpenHashSet
import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.AnimeBlixLoader
import unnamed.AnimeEpisodeLoader
import unnamed.AnimeHayLoader
import unnamed.AnimeSpaceLoader
import unnamed.LinkCallback
import unnamed.Preferences
import unnamed.TioAnimeLoader
import xyz.pridatra.esp.anime.api.animeflv.AnimeflvLoader
import xyz.pridatra.esp.anime.api.mundodonghua.MundoDonghuaLoader
import xyz.pridatra.esp.anime.model.Anime
import xyz.pridatra.esp.anime.model.Episode
import xyz.pridatra.esp.anime.model.LinkPlay

/**
 * Sources against pages served from 127.0.0.1. Every source reads its stored URL, which points at
 * the one server of this test run (the site clients keep the URL they were built with).
 */
@RunWith(RobolectricTestRunner::class)
class SourcesTest {
    object Site {
        /**
         * Response bodies keyed by the full request path, query string included.
         */
        val pages = HashMap<String, String>()
        /**
         * Each request recorded as path, space, body, so posted form fields can be checked. Access
         * is synchronized because the server dispatches on its own threads.
         */
        val requests = ArrayList<String>()
        val server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    val path = request.path!!
                    synchronized(requests) { requests.add(path + " " + request.body.readUtf8()) }
                    return pages[path]?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404)
                }
            }
            // Port 0 lets the system choose a free port. The server starts the first time Site is
            // used.
            start(InetAddress.getByName("127.0.0.1"), 0)
        }
        /**
         * The base URL that every source is pointed at, which page bodies also embed for absolute
         * links.
         */
        val url = "http://127.0.0.1:" + server.port

        /** Points every source at the server, with no pages served and no requests seen yet. */
        fun reset() {
            // Each source's stored URL key is its enum name in lower case.
            AnimeSource.values().forEach { Preferences.putString(it.name.lowercase(), url) }
            pages.clear()
            synchronized(requests) { requests.clear() }
        }

        /** AnimeHay gives direct links; TioAnime is found by title and year and gives an embed page. */
        fun serveTwoSources() {
            // The episode page of the own source carries a direct mp4 in a player script.
            pages["/hay/ep1"] = """<script>var player = {"file": "$url/media/hay.mp4"}</script>"""
            // The search, details and episode pages of the parallel source. The details give 2020
            // and one episode, so the match by title and year succeeds.
            pages["/directorio?q=test+anime"] = """<article><a href="/anime/test-anime"><h3>Test Anime</h3></a></article>"""
            pages["/anime/test-anime"] = """<h1>Test Anime</h1><span class="Type">Anime</span><span class="Date">2020</span>
                <script>var episodes = [[1,101]];</script>"""
            // The episode page lists one embed server, whose own page then gives the media file.
            pages["/ver/test-anime-1"] = """<script>var videos = [["CW","$url/clipwatching/e1"]];</script>"""
            pages["/clipwatching/e1"] = """sources: [{"src":"$url/media/cw.mp4"}]"""
        }
    }

    private val url = Site.url

    @Before
    fun pointSourcesAtTheServer() {
        Preferences.init(RuntimeEnvironment.getApplication())
        Site.reset()
    }

    private fun anime(id: String, title: String, source: AnimeSource, year: String = "") =
        Anime(id, title, "", false, "", year = year, animeSource = source)

    @Test
    fun searchReadsTheListingsOfBothSiteKinds() {
        // The second entry's Type span differs from the first, which marks it as single. The (TV)
        // suffix is stripped from the first title.
        Site.pages["/directorio?q=test+anime"] = """<article><a href="/anime/test-anime"><h3>Test Anime (TV)</h3></a><span class="Type">Anime</span></article>
            <article><a href="/anime/test-movie"><h3>Test Movie</h3></a><span class="Type">Película</span></article>"""
        // A second site layout, served under the ?s= search path, where the title, year and type
        // are read from a result item.
        Site.pages["/?s=test+anime"] = """<div class="result-item"><article><div class="details"><a href="$url/anime/test">Test Anime</a>
            <span class="year">2020</span></div><span class="tvshows">TV</span></article></div>"""
        val flv = TioAnimeLoader().searchAnimes("Test Anime")
        // Relative links are made absolute with the stored base URL.
        assertEquals(listOf("$url/anime/test-anime" to "Test Anime", "$url/anime/test-movie" to "Test Movie"), flv.map { it.id to it.title })
        assertEquals(listOf(false, true), flv.map { it.isSingleAnime })
        val dooplay = AnimeSpaceLoader().searchAnimes("Test Anime").single()
        assertEquals(listOf("Test Anime", "2020", "false"), listOf(dooplay.title, dooplay.year, dooplay.isSingleAnime.toString()))
    }

    @Test
    fun animeHaySearchAndDetails() {
        Site.pages["/tim-kiem/one-piece"] = """<a class="movie-item" href="$url/one-piece.html"><img src="$url/p.jpg"><div class="name-movie">One Piece</div></a>"""
        // Episodes keep page order, and the year is read from the info text.
        Site.pages["/one-piece.html"] = """<h1 class="heading_movie">One Piece</h1><div class="info-movie">Phim bộ 1999</div>
            <div class="list-item-episode"><a href="$url/ep-2.html">Tập 2</a><a href="$url/ep-1.html">Tập 1</a></div>"""
        val loader = AnimeHayLoader()
        val found = loader.searchAnimes("One Piece").single()
        assertEquals("$url/one-piece.html" to "$url/p.jpg", found.id to found.thumb)
        val resolved = loader.resolveAnime(found)
        assertEquals(listOf("1999", "false", "2,1"), listOf(resolved.year, resolved.isSingleAnime.toString(), resolved.episodes.joinToString(",") { it.title }))
    }

    @Test
    fun animeflvEpisodesComeFromThePageScript() {
        Site.pages["/anime/test-anime"] = "<script>var episodes = [[2,11],[1,10]];</script>"
        // slug is set because the episode URLs are built from it, as the expected ids show.
        val source = anime("$url/anime/test-anime", "Test", AnimeSource.ANIMEFLV).apply { slug = "test-anime" }
        val episodes = AnimeflvLoader().getEpisodesObservable(source).blockingFirst()
        // Each [number, id] pair gives an episode titled with its number, in script order.
        assertEquals(listOf("$url/ver/test-anime-2" to "2", "$url/ver/test-anime-1" to "1"), episodes.map { it.id to it.title })
    }

    @Test
    fun aFailedDetailsPageKeepsTheTitle() {
        // Neither details page is served, so each request gets a 404, yet the given title is kept.
        assertEquals("Test", AnimeflvLoader().resolveAnime(anime("$url/anime/gone", "Test", AnimeSource.ANIMEFLV)).title)
        assertEquals("Test", MundoDonghuaLoader().resolveAnime(anime("$url/donghua/gone", "Test", AnimeSource.MUNDODONGHUA)).title)
    }

    @Test
    fun mundoDonghuaReadsEveryPackedScript() {
        // Builds a packed page script whose word list carries the given id. Two such scripts on
        // one page must give two links, in page order.
        val packed = { id: String -> "<script>eval(function(p,a,c,k,e,d){return p}('x',1,1,'fmoon|https|$id|x'.split('|'),0,{}))</script>" }
        Site.pages["/ver/d-1"] = packed("one") + packed("two")
        val own = anime("$url/donghua/d", "D", AnimeSource.MUNDODONGHUA).apply { episodes = mutableListOf(Episode("$url/ver/d-1", "1")) }
        val links = MundoDonghuaLoader().getLinkPlayObservable(own, 0).toList().blockingGet().flatten()
        assertEquals(listOf("https://filemoon.sx/e/one", "https://filemoon.sx/e/two"), links.map { it.link })
    }

    @Test
    fun dooplayEpisodeLinksComeFromThePlayerCalls() {
        // Two player options for one post give two posted calls to the admin-ajax endpoint.
        Site.pages["/episodio/1"] = """<li class="dooplay_player_option" data-type="tv" data-post="7" data-nume="1"></li>
            <li class="dooplay_player_option" data-type="tv" data-post="7" data-nume="2"></li>"""
        Site.pages["/wp-admin/admin-ajax.php"] = """{"type":"iframe","embed_url":"https://host.example/e/1"}"""
        val own = anime("$url/anime/x", "X", AnimeSource.ANIMEEPISODE).apply { episodes = mutableListOf(Episode("$url/episodio/1", "1")) }
        val links = AnimeEpisodeLoader().getLinkPlayObservable(own, 0).toList().blockingGet().flatten()
        assertEquals(listOf("[AE][HO]", "[AE][HO]"), links.map { it.label })
        assertTrue(links.all { it.isEmbed && it.link == "https://host.example/e/1" })
        // The request log shows the second option posted with its nume and the doo_player_ajax
        // action.
        assertTrue(Site.requests.any { it.contains("action=doo_player_ajax") && it.contains("nume=2") })
    }

    @Test
    fun animeBlixEpisodesComeFromItsBackEndpoint() {
        Site.pages["/anime/test"] = """<h1>Test</h1><span class="year">2021</span><div data-id="42"></div>"""
        // The episode list comes from a back endpoint keyed by the data-id read from the details
        // page.
        Site.pages["/back?acc=episodios&i=42"] = """[{"numero":1,"url":"/ver/test-1"},{"numero":2,"url":"/ver/test-2"}]"""
        val episodes = AnimeBlixLoader().getEpisodesObservable(anime("$url/anime/test", "Test", AnimeSource.ANIMEBLIX)).blockingFirst()
        // Relative episode URLs are made absolute and titled with the numero field.
        assertEquals(listOf("$url/ver/test-1" to "1", "$url/ver/test-2" to "2"), episodes.map { it.id to it.title })
    }

    /**
     * Loads the links of AnimeHay's episode through Loader.loadLinks and waits until every source it
     * asked has finished and count links arrived; gives the number of sources asked and the links.
     */
    private fun loadLinks(count: Int): Pair<Int, List<String>> {
        // The own source has the year 2020, which lets the parallel source's search result match.
        val raw = anime("$url/hay/1", "Test Anime", AnimeSource.ANIMEHAY, "2020").apply { episodes = mutableListOf(Episode("$url/hay/ep1", "1")) }
        val found = ArrayList<String>()
        val sources = Loader.loadLinks(RuntimeEnvironment.getApplication(), raw, 0, object : LinkCallback {
            override fun onLinks(links: List<LinkPlay>) {
                found.addAll(links.map { it.link })
            }
        })
        // Reads the composite's private resources set by reflection, to see whether any source
        // subscription is still running.
        val subscriptions = CompositeDisposable::class.java.getDeclaredField("resources").apply { isAccessible = true }.get(sources) as OpenHashSet<*>
        val end = System.currentTimeMillis() + 10_000
        // Loops until enough links have arrived and every subscription is disposed, idling the
        // main looper so that posted callbacks run.
        while (found.size < count || subscriptions.keys().any { it != null && !(it as Disposable).isDisposed }) {
            // Fails the test after ten seconds.
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // Sorted so that the arrival order of parallel sources does not matter.
        return sources.size() to found.sorted()
    }

    @Test
    fun loadLinksBringsOwnAndParallelSourceLinksAndDispatchesAnEmbedOnceUntilClearLoadedUrls() {
        Site.serveTwoSources()
        // The unsupported names are read with spaces trimmed and unknown ones skipped.
        val parallelButTio = Loader.parallelSources.filter { it != AnimeSource.TIOANIME }
        Preferences.putString("unsupported_sources", parallelButTio.joinToString(", ") { it.name.lowercase() } + ",unknown")
        val both = 2 to listOf("$url/media/cw.mp4", "$url/media/hay.mp4")
        // Starts from an empty record of loaded URLs, so links from an earlier test are not
        // skipped.
        Loader.clearLoadedUrls()
        // First load: two sources are asked, giving the direct link and the link from the embed
        // page.
        assertEquals(both, loadLinks(2))
        // Without clearing, both sources are still asked, but the embed is not followed again, so
        // only the direct link arrives.
        assertEquals(2 to listOf("$url/media/hay.mp4"), loadLinks(1))
        // The embed page was fetched once over both loads.
        assertEquals(1, synchronized(Site.requests) { Site.requests.count { it.startsWith("/clipwatching/e1 ") } })
        Loader.clearLoadedUrls()
        // After clearing, the embed is followed again and both links come back.
        assertEquals(both, loadLinks(2))
    }
}
