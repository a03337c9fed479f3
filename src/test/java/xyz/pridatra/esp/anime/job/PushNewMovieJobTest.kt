/*
 * Tests PushNewMovieJob's scheduling and its check for new movie titles. The "myanimelist"
 * preference points at a MockWebServer that serves ranking pages built by page. Responses are
 * served first in, first out, so each checkNewMovies call takes the next page queued. The first
 * check only records the titles. Later checks are expected to post one notification for each title
 * missing from every earlier page.
 */
package xyz.pridatra.esp.anime.job

import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Context
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.Preferences
import xyz.pridatra.esp.anime.view.home.MainActivity

@RunWith(RobolectricTestRunner::class)
class PushNewMovieJobTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        Preferences.init(context)
        // With this base, the ranking request must arrive as /topanime.php?type=movie.
        Preferences.putString("myanimelist", server.url("/").toString())
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Each title becomes one ranking-list row, with an image data-src and an /anime/ link.
     */
    private fun page(vararg titles: String) = MockResponse().setBody(titles.joinToString("") {
        "<table><tr class=\"ranking-list\"><td><img data-src=\"/$it.jpg\"><h3><a href=\"/anime/$it\">$it</a></h3></td></tr></table>"
    })

    @Test
    fun scheduledOnceUnlessForced() {
        val scheduler = context.getSystemService(JobScheduler::class.java)
        PushNewMovieJob.schedule(context, false)
        // Identity comparison (===) shows whether the pending JobInfo was kept or replaced. A
        // second non-forced call must leave it as it is, while a forced call replaces it and still
        // leaves a single job.
        val first = scheduler.allPendingJobs.single()
        PushNewMovieJob.schedule(context, false)
        assertTrue(scheduler.allPendingJobs.single() === first)
        PushNewMovieJob.schedule(context, true)
        assertTrue(scheduler.allPendingJobs.single() !== first)
    }

    @Test
    fun notifiesOnlyMoviesNotSeenBefore() {
        val manager = context.getSystemService(NotificationManager::class.java)
        val notifications = shadowOf(manager)
        server.enqueue(page("Alpha", "Beta"))
        server.enqueue(page("Gamma", "Alpha", "Beta"))
        server.enqueue(page("Gamma", "Alpha"))

        // First run with Alpha and Beta: nothing has been seen yet, so these become the baseline
        // with no notification.
        PushNewMovieJob.checkNewMovies(context)
        assertEquals("/topanime.php?type=movie", server.takeRequest(10, TimeUnit.SECONDS)?.path)
        assertEquals(0, notifications.allNotifications.size)

        // The second page adds only Gamma, so exactly one notification is expected, and tapping it
        // opens MainActivity.
        PushNewMovieJob.checkNewMovies(context)
        val notification = notifications.allNotifications.single()
        assertEquals("Gamma", shadowOf(notification).contentText)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)

        // Clears the shadow count so the third run is measured alone. Its page has only seen
        // titles, and losing Beta must not notify either.
        manager.cancelAll()
        PushNewMovieJob.checkNewMovies(context)
        assertEquals(0, notifications.allNotifications.size)
    }
}
