package xyz.pridatra.esp.anime.view

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.devbrackets.android.exomedia.ui.widget.VideoView
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.SubscriberExceptionEvent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import unnamed.AnimeDb
import xyz.pridatra.esp.anime.R
import xyz.pridatra.esp.anime.api.AnimeSource
import xyz.pridatra.esp.anime.bus.BusEvent
import xyz.pridatra.esp.anime.model.Anime
import xyz.pridatra.esp.anime.model.Episode
import xyz.pridatra.esp.anime.model.LinkPlay
import xyz.pridatra.esp.anime.view.fragment.ChooseQualityPlayerFragment
import java.net.InetAddress
import java.util.concurrent.TimeUnit

/**
 * The player against a TioAnime-like source on 127.0.0.1: each episode page holds two Yourupload
 * embeds, the first giving an HLS playlist and the second (served later) an mp4 file.
 */
@RunWith(RobolectricTestRunner::class)
class AnimePlayerTest {
    private val server = MockWebServer()
    private lateinit var controller: ActivityController<AnimePlayer>
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The episode ids are the page paths the dispatcher answers, and position_episode indexes this
     * list.
     */
    private val anime = Anime(
        "show", "Show", "", false, "", animeSource = AnimeSource.TIOANIME,
        episodes = arrayListOf(Episode("/ver/show-1", "1"), Episode("/ver/show-2", "2"), Episode("/ver/show-3", "3"))
    )

    private fun url(path: String) = server.url(path).toString()

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!
                return when {
                    // "/ver/show-1" gives iframes at "/yourupload/a/ver/show-1" and
                    // "/yourupload/b/ver/show-1".
                    path.startsWith("/ver/") -> MockResponse().setBody(
                        "<iframe src='${url("/yourupload/a$path")}'></iframe>" +
                            "<iframe src='${url("/yourupload/b$path")}'></iframe>"
                    )
                    // Removing "/yourupload" keeps the a/ or b/ part. "/yourupload/a/ver/show-1"
                    // gives "/media/a/ver/show-1/master.m3u8". The media paths are never served;
                    // they are only compared.
                    path.startsWith("/yourupload/a") -> MockResponse().setBody("file: '${url("/media" + path.removePrefix("/yourupload") + "/master.m3u8")}',")
                    // The body delay makes the mp4 link arrive after the first link has already
                    // started playing.
                    path.startsWith("/yourupload/b") -> MockResponse().setBody("file: '${url("/media" + path.removePrefix("/yourupload") + "/video.mp4")}',")
                        .setBodyDelay(300, TimeUnit.MILLISECONDS)
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // Writes the default shared preferences file directly. trimEnd removes the trailing slash,
        // so appending "/ver/..." gives one slash, and commit makes sure the values are stored
        // before the activity starts.
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE).edit()
            .putString("tioanime", url("/").trimEnd('/'))
            .putBoolean("parallel_sources_enabled", false)
            .commit()
    }

    @After
    fun tearDown() {
        // The activity is taken down before the server, and only when the test launched one.
        if (::controller.isInitialized) controller.pause().stop().destroy()
        server.shutdown()
    }

    private fun launch(position: Int = 0): AnimePlayer {
        val intent = Intent(context, AnimePlayer::class.java)
            .putExtra("anime", anime).putExtra("position_episode", position)
        controller = Robolectric.buildActivity(AnimePlayer::class.java, intent).setup()
        return controller.get()
    }

    /**
     * Fails once 10 seconds have passed. The idle after the loop runs work posted by the step that
     * made the condition true. waitFor { true } does only that idle.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private val AnimePlayer.video get() = findViewById<VideoView>(R.id.videoView)

    /**
     * Cast to List<*> because reflection gives an untyped value. Elements are cast to LinkPlay
     * where they are used.
     */
    private val AnimePlayer.links get() =
        AnimePlayer::class.java.getDeclaredField("linkPlays").apply { isAccessible = true }.get(this) as List<*>

    /** Waits until the episode's first link plays and its second link (served later) arrived. */
    private fun AnimePlayer.waitForLinks(episode: Int) {
        waitFor { video.videoUri.toString().endsWith("/a/ver/show-$episode/master.m3u8") && links.size == 2 }
    }

    @Test
    fun playsTheFirstLinkAsHlsWithItsHeaders() {
        val player = launch()
        player.waitForLinks(1)

        // An m3u8 link is expected to play through HlsMediaSource. The request headers are read
        // from a data source that the source's factory creates.
        val source = player.video.mediaSource as HlsMediaSource
        assertEquals(url("/media/a/ver/show-1/master.m3u8"), source.uri.toString())
        val headers = (source.dataSourceFactory.createDataSource() as DefaultHttpDataSource).requestProperties
        assertEquals(url("/yourupload/a/ver/show-1"), headers["Referer"])
        assertEquals("bytes=0-", headers["Range"])
        assertTrue(player.video.isPlaying())
    }

    @Test
    fun choosingAnotherLinkSwitchesTheSource() {
        val player = launch()
        player.waitForLinks(1)

        // Opens the sheet tagged CHOOSE_QUALITY. The waitFor that follows lets its transaction and
        // dialog run.
        player.findViewById<View>(R.id.quality).performClick()
        waitFor { true }
        val sheet = player.supportFragmentManager.findFragmentByTag("CHOOSE_QUALITY") as ChooseQualityPlayerFragment
        val list = sheet.dialog!!.findViewById<RecyclerView>(R.id.list)
        // Under Robolectric the list has no size and so no view holders until it is measured and
        // laid out. Position 1 is the second link, the mp4, which is expected to play through
        // ExtractorMediaSource.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 1000)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        waitFor { true }

        assertEquals(url("/media/b/ver/show-1/video.mp4"), player.video.videoUri.toString())
        assertTrue(player.video.mediaSource is ExtractorMediaSource)
    }

    @Test
    fun nextAndPreviousMoveTheEpisodeAndSaveIt() {
        val player = launch(1)
        // Next is pressed while episode 2's later link is still being parsed: it never joins episode 3's list.
        waitFor { player.video.videoUri.toString().endsWith("/a/ver/show-2/master.m3u8") }
        // The episode being played is saved as the show's recent episode.
        assertEquals("/ver/show-2", AnimeDb.getInstance(context).getRecentEpisodeId("show"))

        player.findViewById<View>(R.id.next).performClick()
        waitFor { player.links.any { (it as LinkPlay).link.endsWith("/b/ver/show-3/video.mp4") } }
        assertEquals(listOf(url("/media/a/ver/show-3/master.m3u8"), url("/media/b/ver/show-3/video.mp4")), player.links.map { (it as LinkPlay).link })
        assertEquals("/ver/show-3", AnimeDb.getInstance(context).getRecentEpisodeId("show"))
        assertEquals("Episode 3", player.findViewById<Toolbar>(R.id.toolbar).subtitle)
        // Next is disabled on the last of the three episodes.
        assertTrue(!player.findViewById<View>(R.id.next).isEnabled)

        player.findViewById<View>(R.id.previous).performClick()
        // Going back to an episode already loaded resolves its embeds again and plays its link.
        player.waitForLinks(2)
        assertEquals("Episode 2", player.findViewById<Toolbar>(R.id.toolbar).subtitle)
    }

    @Test
    fun aNewIntentForAnotherAnimeDropsTheOldLinksAndButtons() {
        val player = launch()
        player.waitForLinks(1)
        // The new intent has a one-episode anime. The old show's links must be replaced, not
        // appended to, and Next must be disabled.
        val other = Anime("other", "Other", "", false, "", animeSource = AnimeSource.TIOANIME, episodes = arrayListOf(Episode("/ver/other-1", "1")))
        controller.newIntent(Intent(context, AnimePlayer::class.java).putExtra("anime", other).putExtra("position_episode", 0))

        waitFor { player.links.any { (it as LinkPlay).link.endsWith("/b/ver/other-1/video.mp4") } }
        assertEquals(listOf(url("/media/a/ver/other-1/master.m3u8"), url("/media/b/ver/other-1/video.mp4")), player.links.map { (it as LinkPlay).link })
        assertTrue(!player.findViewById<View>(R.id.next).isEnabled)
    }

    /**
     * EventBus posts SubscriberExceptionEvent when a subscriber throws. This test registers only
     * around its own post, so it collects those errors.
     */
    private val busErrors = ArrayList<Throwable>()

    @Subscribe
    fun onBusError(event: SubscriberExceptionEvent) {
        busErrors.add(event.throwable)
    }

    @Test
    fun theEpisodeListWithoutItsViewSkipsTheCurrentEpisodeEvent() {
        val player = launch()
        // On the back stack the episode list stays attached, and so registered, without a view.
        player.supportFragmentManager.beginTransaction().replace(R.id.drawer_right, Fragment()).addToBackStack(null).commit()
        // Completes the replace, so the episode list has no view when the event is posted.
        player.supportFragmentManager.executePendingTransactions()
        EventBus.getDefault().register(this)
        EventBus.getDefault().post(BusEvent.CHANGED_CURRENT_EPISODE)
        EventBus.getDefault().unregister(this)
        assertEquals(listOf<Throwable>(), busErrors)
    }

    @Test
    fun theOrientationButtonSwitchesBothWays() {
        val player = launch()
        // The first click asks for portrait and the second for sensor landscape.
        for (expected in listOf(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)) {
            player.findViewById<View>(R.id.screenOrientation).performClick()
            assertEquals(expected, player.requestedOrientation)
        }
    }

    @Test
    fun aPlayerErrorMovesToTheNextLink() {
        val player = launch()
        player.waitForLinks(1)

        // Calls the player's analytics listener directly with a bare ExoPlaybackException. The
        // player is expected to move on to the second, mp4 link.
        player.video.analyticsListener!!.onPlayerError(AnalyticsListener.EventTime(0), ExoPlaybackException())
        waitFor { true }

        assertEquals(url("/media/b/ver/show-1/video.mp4"), player.video.videoUri.toString())
    }

    @Test
    fun offersToContinueTheRecentEpisode() {
        // With show-2 saved as recent, launching at episode 0 shows a dialog. Accepting it must
        // load and play show-2.
        AnimeDb.getInstance(context).saveRecentEpisode(anime, "/ver/show-2", true)
        val player = launch(0)

        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertTrue(dialog.isShowing)
        dialog.getActionButton(WhichButton.POSITIVE).performClick()

        player.waitForLinks(2)
    }
}
