/*
 * Covers the search screen, the detail screen and the score-badge colours against pages served by
 * SourcesTest.Site, a server shared by the test run whose pages map a request path to a response
 * body. Each test adds its pages to that map, drives an activity, and waits with waitFor while
 * responses arrive off the main thread. A search result opens the detail screen, and the detail
 * screen in turn starts the player and the downloader with the anime it has resolved.
 */
package xyz.pridatra.esp.anime.view

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.AnimeAdapter
import unnamed.Preferences
import xyz.pridatra.esp.anime.R
import xyz.pridatra.esp.anime.api.AnimeSource
import xyz.pridatra.esp.anime.api.SourcesTest
import xyz.pridatra.esp.anime.model.Anime

/**
 * Search and detail against MyAnimeList pages served from 127.0.0.1 (the one server of the test
 * run, which the catalogue source's stored URL points at).
 */
@RunWith(RobolectricTestRunner::class)
class SearchDetailTest {
    private val site = SourcesTest.Site
    private val url = site.url

    @Before
    fun pointTheCatalogueAtTheServer() {
        Preferences.init(RuntimeEnvironment.getApplication())
        Preferences.putString("myanimelist", url)
        // Cleared so pages added by another test cannot answer a request here.
        site.pages.clear()
    }

    /**
     * Polls done() for up to 10 seconds, then idles the main looper once more so that work posted
     * along with the awaited result has also run before the asserts.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end && !done()) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * One search hit in the JSON shape the search endpoint returns; id goes into the detail url,
     * and the payload carries the year, type and score.
     */
    private fun item(id: Int, name: String, type: String, score: String) =
        """{"id":$id,"name":"$name","url":"$url/anime/$id/X","image_url":"$url/r/50x70/images/$id.jpg?s=1",
            "payload":{"start_year":"2013","media_type":"$type","score":"$score"}}"""

    /**
     * Sets the keyword and fires the IME search action, as the keyboard's search key would.
     */
    private fun search(activity: SearchActivity, keyword: String) {
        activity.findViewById<EditText>(R.id.keyword).apply {
            setText(keyword)
            onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        }
    }

    @Test
    fun searchShowsTheFoundAnimeAsCardsAndACardOpensItsDetail() {
        // The path the screen must request: the keyword " titan " is trimmed to "titan" and
        // type=anime is added.
        site.pages["/search/prefix.json?keyword=titan&type=anime"] =
            """{"categories":[{"items":[${item(1, "Titan (TV)", "TV", "8.5")},${item(2, "Titan Movie", "Movie", "")}]}]}"""
        val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        search(activity, " titan ")
        val list = activity.findViewById<RecyclerView>(R.id.list)
        waitFor { (list.adapter?.itemCount ?: 0) > 0 }
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)

        // findViewHolderForAdapterPosition returns null for positions that have not been laid out,
        // hence the layout pass just before.
        val cards = (0..1).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        // "Titan (TV)" is shown as "Titan": the type suffix is dropped from the name.
        assertEquals(listOf("Titan", "Titan Movie"), cards.map { it.findViewById<TextView>(R.id.title).text.toString() })
        val score = cards[0].findViewById<TextView>(R.id.score)
        assertEquals("8.5" to View.VISIBLE, score.text.toString() to score.visibility)
        // The movie has an empty score, so its badge is hidden rather than shown blank.
        assertEquals(View.GONE, cards[1].findViewById<View>(R.id.score).visibility)

        cards[0].performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(DetailAnimeActivity::class.java.name, started.component!!.className)
        // The detail intent carries the anime whose id is the hit's url.
        assertEquals("$url/anime/1/X", started.getParcelableExtra<Anime>("anime")!!.id)
    }

    @Test
    fun anEmptyKeywordSearchesNothingAndNoResultSaysSo() {
        site.pages["/search/prefix.json?keyword=none&type=anime"] = """{"categories":[{"items":[]}]}"""
        val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val empty = activity.findViewById<View>(R.id.empty)
        // Taken before the blank search, so an unchanged count proves that "  " sent no request.
        val before = site.server.requestCount
        search(activity, "  ")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(before, site.server.requestCount)
        assertEquals(View.GONE, empty.visibility)

        search(activity, "none")
        // "none" gets an empty item list, which shows the empty view in place of results.
        waitFor { empty.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.list).adapter!!.itemCount)
    }

    @Test
    fun detailShowsTheResolvedAnimeAndItsEpisodesAndStartsPlayerAndDownloader() {
        // Detail markup from which the screen must read the type, episode count, aired years,
        // description and English name.
        site.pages["/anime/7/Test"] = """<div id="content">Type: TV <div class="spaceit">Episodes: 3</div>
            <span>Aired: Apr 7, 2013 to Sep 28, 2013</span><p itemprop="description">Walls and titans.</p>
            <div class="spaceit_pad">English: Attack on Titan</div>
            <a href="/anime/7/Test/userrecs">recs</a></div>"""
        // The episode page's "(0/3)" matches the Episodes: 3 count.
        site.pages["/anime/7/Test/episode"] = """<span class="fs10">(0/3)</span>"""
        val anime = Anime("$url/anime/7/Test", "Test", "", true, "8.1", animeSource = AnimeSource.MYANIMELIST)
        val intent = Intent(RuntimeEnvironment.getApplication(), DetailAnimeActivity::class.java).putExtra("anime", anime)
        val activity = Robolectric.buildActivity(DetailAnimeActivity::class.java, intent).setup().get()
        val play = activity.findViewById<View>(R.id.play)
        // play is enabled only once the anime is resolved, so its enabled state marks that the
        // loads have finished.
        waitFor { play.isEnabled }

        // The info line is year · score · episodes: 2013 from the aired dates, 8.1 from the Anime
        // passed in, 3 from the page.
        assertEquals("2013 · 8.1 · 3", activity.findViewById<TextView>(R.id.info).text.toString())
        assertEquals("Walls and titans.", activity.findViewById<TextView>(R.id.description).text.toString())
        val episodes = activity.findViewById<RecyclerView>(R.id.episodesView)
        assertEquals(3, episodes.adapter!!.itemCount)

        play.performClick()
        val player = shadowOf(activity).nextStartedActivity
        assertEquals(AnimePlayer::class.java.name, player.component!!.className)
        assertEquals(0, player.getIntExtra("position_episode", -1))
        val played = player.getParcelableExtra<Anime>("anime")!!
        // The resolved anime holds three episodes titled 1, 2 and 3 and is not marked single.
        assertEquals(listOf("1", "2", "3"), played.episodes.map { it.title })
        assertTrue(!played.isSingleAnime)
        assertEquals("Attack on Titan", played.englishName)

        episodes.measure(0, 0)
        episodes.layout(0, 0, 1000, 2000)
        episodes.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        // Tapping the third episode starts the player at position 2.
        assertEquals(2, shadowOf(activity).nextStartedActivity.getIntExtra("position_episode", -1))

        activity.findViewById<View>(R.id.download).performClick()
        val downloader = shadowOf(activity).nextStartedActivity
        assertEquals(DownloaderActivity::class.java.name, downloader.component!!.className)
        assertEquals(3, downloader.getParcelableExtra<Anime>("anime")!!.episodes.size)
    }

    @Test
    fun scoreBadgeColourFollowsTheScoreRanges() {
        // Boundaries: 8 and above is high, 5 up to 7.9 is medium, below 5 and a non-number such as
        // "N/A" is low.
        val adapter = AnimeAdapter()
        assertEquals(
            listOf(R.drawable.bg_score_high, R.drawable.bg_score_medium, R.drawable.bg_score_medium, R.drawable.bg_score_low, R.drawable.bg_score_low),
            listOf("8", "7.9", "5", "4.9", "N/A").map { adapter.getScoreBackground(it) })
    }
}
