package xyz.pridatra.esp.anime.api.providers

import android.os.Looper
import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.LinkCallback
import unnamed.Preferences
import xyz.pridatra.esp.anime.model.LinkPlay

/** Each host parser through the entry point Loader.resolveLinkPlay calls, on pages served from 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class HostParsersTest {
    private val server = MockWebServer()
    /**
     * Filled by serve on the test thread before a parser starts, and read by the dispatcher on the
     * server's thread. Keys are whole request paths, query string included, and any path not in
     * the map is answered with 404.
     */
    private val pages = HashMap<String, MockResponse>()

    @Before
    fun setUp() {
        // Initialises Preferences with the Robolectric application before any parser runs in the
        // test.
        Preferences.init(RuntimeEnvironment.getApplication())
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = pages[request.path] ?: MockResponse().setResponseCode(404)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    @After
    fun tearDown() = server.shutdown()

    private fun url(path: String) = server.url(path).toString()

    private fun serve(path: String, body: String) {
        pages[path] = MockResponse().setBody(body)
    }

    /**
     * The callback stores its list in result, and the loop gives up after 10 seconds. A parser
     * that never calls back therefore fails with "no links delivered" rather than passing with an
     * empty list.
     */
    private fun links(start: (LinkCallback) -> Unit): List<LinkPlay> {
        var result: List<LinkPlay>? = null
        start(object : LinkCallback {
            override fun onLinks(links: List<LinkPlay>) {
                result = links
            }
        })
        val end = System.currentTimeMillis() + 10_000
        while (result == null && System.currentTimeMillis() < end) {
            // Runs whatever the parser posted to the main looper. Without it a result delivered
            // through the main thread would never arrive.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return result ?: throw AssertionError("no links delivered")
    }

    /**
     * Packs a script the way P.A.C.K.E.R. does with radix 36: every word becomes its index, the most
     * frequent first, and a word equal to its own index is left out of the dictionary.
     */
    private fun pack(script: String): String {
        // Counts each word, then orders the words by count, most frequent first. Because the sort
        // is stable, words with equal counts stay in the order they first appear. Example: "a(b)
        // a" gives [a, b].
        val words = Regex("\\w+").findAll(script).map { it.value }.groupingBy { it }.eachCount()
            .entries.sortedByDescending { it.value }.map { it.key }
        // Each word becomes its index written in base 36, so index 10 gives "a" and index 36 gives
        // "10". For "a(b) a" the payload is "0(1) 0".
        val payload = Regex("\\w+").replace(script) { words.indexOf(it.value).toString(36) }
        // An empty entry fails the unpacker's if(k[c]) check, so the token stays as it is, and it
        // already equals the word. Example: the word "1" at index 1.
        val dictionary = words.mapIndexed { i, word -> if (word == i.toString(36)) "" else word }
        // The unpacker counts c down from the number of words and replaces each whole-word token
        // c.toString(36) with k[c]. The doubled escapes reach the JavaScript source as '\\b',
        // which gives \b in the RegExp.
        return "eval(function(p,a,c,k,e,d){while(c--)if(k[c])p=p.replace(new RegExp('\\\\b'+c.toString(a)+'\\\\b','g'),k[c]);" +
                "return p}('$payload',36,${words.size},'${dictionary.joinToString("|")}'.split('|'),0,{}))"
    }

    @Test
    fun plainSourcesPageGivesOneLinkPerSource() {
        // An unpacked setup with two sources. Each label such as "1080p" is expected to become the
        // integer quality 1080, in page order.
        serve("/supervideo/e/1", "<script>player.setup({sources:[{file:\"http://127.0.0.1/a1080.mp4\",label:\"1080p\"}," +
                "{file:\"http://127.0.0.1/a480.mp4\",label:\"480p\"}]});</script>")
        val found = links { Supervideo.parseLinks(url("/supervideo/e/1"), "[SV]", it) }
        assertEquals(listOf("http://127.0.0.1/a1080.mp4" to 1080, "http://127.0.0.1/a480.mp4" to 480), found.map { it.link to it.quality })
        assertEquals("[SV]", found[0].label)
    }

    @Test
    fun packedPageWithHlsMasterGivesOneLinkPerVariantWithUrisResolved() {
        // The variant URIs come in three forms. The absolute one is kept as it is.
        // "/root/720.m3u8" resolves against the server origin. "480/index.m3u8" resolves against
        // the master's directory, giving /vidoo/hls/480/index.m3u8. Each quality is the height in
        // RESOLUTION, for example 1920x1080 gives 1080.
        val master = url("/vidoo/hls/master.m3u8")
        serve("/vidoo/e/7", "<script>" + pack("jwplayer(\"vplayer\").setup({file:\"$master\"});") + "</script>")
        serve("/vidoo/hls/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1920x1080,NAME=\"a\"\n" +
                "http://127.0.0.1/abs/1080.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=900000,RESOLUTION=1280x720,NAME=\"b\"\n/root/720.m3u8\n" +
                "#EXT-X-STREAM-INF:BANDWIDTH=400000,RESOLUTION=854x480,NAME=\"c\"\n480/index.m3u8\n")
        val found = links { Vidoo.parseLinks(url("/vidoo/e/7"), "[VD]", it) }
        assertEquals(listOf("http://127.0.0.1/abs/1080.m3u8" to 1080, url("/root/720.m3u8") to 720,
                url("/vidoo/hls/480/index.m3u8") to 480), found.map { it.link to it.quality })
        assertEquals(listOf("hls"), found.map { it.type }.distinct())
        // Each variant's referer is expected to be the embed page, not the master playlist.
        assertEquals(url("/vidoo/e/7"), found[0].referer)
    }

    @Test
    fun masterWithResolutionLastAndRelativeVariantsGivesWholeHeightsAndFullLinks() {
        val master = url("/hls/master.m3u8")
        // Here RESOLUTION is the last attribute on its line, so the height must be read up to the
        // end of the line, giving 640x360 → 360.
        serve("/hls/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=900000,RESOLUTION=1280x720\n720/index.m3u8\n" +
                "#EXT-X-STREAM-INF:BANDWIDTH=400000,RESOLUTION=640x360\n/root/360.m3u8\n")
        serve("/e/packed", "<script>" + pack("jwplayer().setup({sources:[{file:\"$master\"}]});") + "</script>")
        serve("/vidlox/e/1", "<script>sources: [\"$master\"]</script>")
        serve("/zplayer/e/1", "<script>sources: [{file:\"$master\"}]</script>")
        // The same master reaches five hosts through different page shapes: a packed sources
        // array, a string array, an object array, and Openstream given the master directly. The
        // keys name the host in a failure.
        val starts = mapOf<String, (LinkCallback) -> Unit>(
                "Openstream" to { Openstream.loadLinks(master, "", it) },
                "Vidlox" to { Vidlox.parseLinks(LinkPlay(url("/vidlox/e/1"), ""), it) },
                "WishEmbed" to { WishEmbed.parseLink(LinkPlay(url("/e/packed"), ""), it) },
                "Movhide" to { Movhide.parseLink(LinkPlay(url("/e/packed"), ""), it) },
                "Zplayer" to { Zplayer.parseLinks(url("/zplayer/e/1"), "", it) })
        val expected = listOf(url("/hls/720/index.m3u8") to 720, url("/root/360.m3u8") to 360)
        // Comparing two maps with the same keys shows in the failure message which host gave
        // different links.
        assertEquals(starts.mapValues { expected }, starts.mapValues { (_, start) -> links(start).map { it.link to it.quality } })
    }

    @Test
    fun hostThatFailsStillAnswersWithAnEmptyList() {
        // None of these paths are registered, so every request is answered with 404.
        val starts = mapOf<String, (LinkCallback) -> Unit>(
                "Gogostream" to { Gogostream.parseLinks(url("/gogo/streaming.php?id=0"), "", "", it) },
                "Vidlox" to { Vidlox.parseLinks(LinkPlay(url("/vidlox/e/0"), ""), it) },
                "Zplayer" to { Zplayer.parseLinks(url("/zplayer/e/0"), "", it) },
                "Playhide" to { Playhide.loadLinks(url("/playhide/e/0"), "", false, it) },
                "Mp4Upload" to { Mp4Upload.parseLink(url("/mp4upload/embed-0.html"), "", 720, false, it) })
        // Passing the host name as the message shows which host sent a non-empty list. links
        // already fails any host that never calls back.
        starts.forEach { (name, start) -> assertEquals(name, emptyList<LinkPlay>(), links(start)) }
    }

    @Test
    fun jsonApiHostGivesMainAndBackupSources() {
        // The key includes the query because RecordedRequest.path does. The parser must call
        // /ajax.php at the server root with the id from the embed URL. The test expects "hls P" to
        // give quality 720 with type hls, and "360 P" to give 360 with type mp4.
        serve("/ajax.php?id=MTA",
                "{\"source\":[{\"file\":\"http://127.0.0.1/v.m3u8\",\"label\":\"hls P\"}],\"source_bk\":[{\"file\":\"http://127.0.0.1/v.mp4\",\"label\":\"360 P\"}]}")
        val found = links { Vidstreaming.parseLinks(url("/vidstreaming/streaming.php?id=MTA"), "[VS]", it) }
        assertEquals(listOf(Triple("http://127.0.0.1/v.m3u8", 720, "hls"), Triple("http://127.0.0.1/v.mp4", 360, "mp4")),
                found.map { Triple(it.link, it.quality, it.type) })
    }

    @Test
    fun redirectingHostGivesTheFinalUrlAndKeepsTheSubtitle() {
        // A 302 with a relative Location, which the client follows. The expected link is the URL
        // at the end of the redirect, not the first one requested.
        pages["/uc?export=download&id=F1le"] = MockResponse().setResponseCode(302).setHeader("Location", "/files/F1le.mp4")
        pages["/files/F1le.mp4"] = MockResponse().setHeader("Content-Type", "video/mp4").setBody("video")
        val found = links { GoogleDrive.parseLinks(url("/drive.google/file/d/F1le/view"), "[GD]", "sub.vtt", it) }
        assertEquals(listOf(url("/files/F1le.mp4")), found.map { it.link })
        assertEquals("sub.vtt", found[0].subtitle)
    }

    @Test
    fun streamtapeBuildsItsLinkFromTheScriptRunByTheJsEngine() {
        // The token exists only after the script runs: ('xyztk9').substring(3) gives "tk9". The
        // expected link drops the "/streamtape.com" prefix, sits on the mock server and has
        // "&stream=1" appended.
        serve("/streamtape/e/ab", "<div id=\"ideoooolink\"></div><script>document.getElementById('ideoooolink').innerHTML = " +
                "\"/streamtape.com/get_video?id=ab&token=\" + ('xyztk9').substring(3);</script>")
        val found = links { Streamtape.parseLinks(url("/streamtape/e/ab"), "[ST]", "", true, it) }
        assertEquals(listOf(url("/get_video?id=ab&token=tk9&stream=1")), found.map { it.link })
        // The true passed as the fourth argument is expected to come back as isDub.
        assertEquals(true, found[0].isDub)
    }

    @Test
    fun pageWithoutLinksGivesAnEmptyList() {
        serve("/rovideo/e/0", "<html><body>File was deleted</body></html>")
        assertEquals(emptyList<LinkPlay>(), links { Rovideo.parseLinks(url("/rovideo/e/0"), "[RV]", "", it) })
    }
}
