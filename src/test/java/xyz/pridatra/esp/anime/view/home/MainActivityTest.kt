/*
 * Checks the home screen's tabs and back navigation, the search and feed entries shown only to
 * registered and verified users, the launch counter and rate prompt, the top and history lists,
 * closing while a load runs, and the notification permission flow. Preferences are initialised
 * first, and the registered and verified flags are stored before start(), so the screen reads them
 * while it is created. Lists that load over the network point either at a local port where nothing
 * answers or at a MockWebServer serving ranking tables.
 */
package xyz.pridatra.esp.anime.view.home

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import hotchemi.android.rate.AppRate
import io.reactivex.plugins.RxJavaPlugins
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import unnamed.AnimeAdapter
import unnamed.AnimeDb
import unnamed.HistoryFragment
import unnamed.MovieListFragment
import unnamed.Preferences
import unnamed.TopAnimeFragment
import xyz.pridatra.esp.anime.R
import xyz.pridatra.esp.anime.api.AnimeSource
import xyz.pridatra.esp.anime.model.Anime

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() {
        Preferences.init(RuntimeEnvironment.getApplication())
        // The list tabs fetch from the stored MyAnimeList address: nothing listens there.
        Preferences.putString("myanimelist", "http://127.0.0.1:9")
    }

    /**
     * Each call builds a new MainActivity through its whole setup, so each call counts as one
     * launch.
     */
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun registerAndVerify(registered: Boolean, verified: Boolean) =
        Preferences.prefs.edit().putBoolean("registered", registered).putBoolean("verified", verified).commit()

    /**
     * The single visible fragment in the content container; single throws if none or more than one
     * is visible, so switching tabs must hide the previous fragment.
     */
    private fun MainActivity.shown(): Fragment = supportFragmentManager.fragments.single { it.id == R.id.content && !it.isHidden }

    private fun MainActivity.title() = findViewById<TextView>(R.id.titleTab).text.toString()

    @Test
    fun eachTabShowsItsFragmentAndBackReturnsHome() {
        registerAndVerify(true, true)
        val activity = start()
        assertTrue(activity.shown() is TopAnimeFragment)
        assertEquals("Home", activity.title())

        val tabs = listOf(
            Triple(R.id.tab_feed, MovieListFragment::class.java, "Feed"),
            Triple(R.id.tab_history, HistoryFragment::class.java, "History"),
            Triple(R.id.tab_settings, SettingsFragment::class.java, "Settings")
        )
        for ((tab, fragment, title) in tabs) {
            activity.findViewById<View>(tab).performClick()
            // Feed, History and Settings each become the one visible fragment and set the tab
            // title.
            assertEquals(fragment, activity.shown().javaClass)
            assertEquals(title, activity.title())
        }

        // From Settings, back returns straight to Home rather than to the previous tab, and only a
        // second back finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.shown() is TopAnimeFragment)
        assertEquals("Home", activity.title())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun searchAndFeedShownOnlyToRegisteredVerifiedUsers() {
        // Only the pair true and true shows search and feed; each of the other pairs hides both.
        for ((registered, verified) in listOf(true to false, false to true, true to true)) {
            registerAndVerify(registered, verified)
            val activity = start()
            val expected = if (registered && verified) View.VISIBLE else View.GONE
            assertEquals(expected, activity.findViewById<View>(R.id.search).visibility)
            assertEquals(expected, activity.findViewById<View>(R.id.tab_feed).visibility)
        }
    }

    @Test
    fun eachLaunchCountedAndRatePromptOnTheThird() {
        // AppRate keeps the first context it is given: start it afresh for this application.
        AppRate::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        // Two launches show no dialog; the third raises the count to 3 and shows the rate prompt.
        repeat(2) {
            start()
            assertNull(ShadowDialog.getLatestDialog())
        }
        assertEquals(2, Preferences.getLaunchCount())
        start()
        assertEquals(3, Preferences.getLaunchCount())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    /**
     * Titles in the visible fragment's list, read from its AnimeAdapter's current list.
     */
    private fun MainActivity.listed(): List<String> {
        val adapter = shown().requireView().findViewById<RecyclerView>(R.id.list).adapter as AnimeAdapter
        return adapter.currentList.map { it.title }
    }

    @Test
    fun homeListsTheTopAnimeOfTheSource() {
        val server = MockWebServer()
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // One body holding two ranking tables, for Alpha and Beta; the home list must read both
        // rows in that order.
        server.enqueue(MockResponse().setBody(listOf("Alpha", "Beta").joinToString("") {
            "<table><tr class=\"ranking-list\"><td><h3><a href=\"/anime/$it\">$it</a></h3></td></tr></table>"
        }))
        Preferences.putString("myanimelist", server.url("/").toString())
        val activity = start()
        // The home tab must request the TV ranking path; takeRequest waits up to 10 seconds for
        // it.
        assertEquals("/topanime.php?type=tv", server.takeRequest(10, TimeUnit.SECONDS)?.path)
        val deadline = System.currentTimeMillis() + 10_000
        // The adapter is set only after the response is parsed, so this polls for up to 10
        // seconds.
        while (activity.shown().requireView().findViewById<RecyclerView>(R.id.list).adapter == null &&
            System.currentTimeMillis() < deadline
        ) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(listOf("Alpha", "Beta"), activity.listed())
        server.shutdown()
    }

    @Test
    fun closingWhileTheListLoadsLeavesNoUndeliverableError() {
        val errors = ArrayList<Throwable>()
        // Collects every error RxJava could not deliver, such as a response arriving after its
        // subscriber was disposed.
        RxJavaPlugins.setErrorHandler { synchronized(errors) { errors.add(it) } }
        val server = MockWebServer()
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // The one-second header delay keeps the request in flight while the activity is destroyed.
        server.enqueue(MockResponse().setBody("<table></table>").setHeadersDelay(1, TimeUnit.SECONDS))
        Preferences.putString("myanimelist", server.url("/").toString())
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        server.takeRequest(10, TimeUnit.SECONDS)
        controller.pause().stop().destroy()
        // 1.5 seconds outlasts the one-second delay, so any late response has arrived before the
        // handler is reset.
        Thread.sleep(1500)
        RxJavaPlugins.reset()
        server.shutdown()
        // An empty list means destroying the screen ended the load without leaving an
        // undeliverable error.
        assertEquals(listOf<Throwable>(), errors)
    }

    @Test
    fun historyListsThePlayersRecentsLastWatchedFirst() {
        val db = AnimeDb.getInstance(RuntimeEnvironment.getApplication())
        // lastChanged 1 and 2 set the order: the larger value, Second, is listed first.
        db.saveRecentEpisode(Anime("a1", "First", "", false, "", animeSource = AnimeSource.JKANIME, lastChanged = 1), "e1", false)
        db.saveRecentEpisode(Anime("a2", "Second", "", false, "", animeSource = AnimeSource.JKANIME, lastChanged = 2), "e2", false)
        val activity = start()
        activity.findViewById<View>(R.id.tab_history).performClick()
        assertEquals(listOf("Second", "First"), activity.listed())
    }

    @Test
    fun notificationPermissionAskedAtStartAndARefusalOffersRetryOrSettings() {
        val activity = start()
        // start() already asked for POST_NOTIFICATIONS, with no tap needed.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        val packageManager = shadowOf(activity.packageManager)
        for ((mayAskAgain, button) in listOf(true to R.string.notification_retry, false to R.string.notification_settings)) {
            // When a rationale may be shown, the refusal dialog offers a retry; otherwise its
            // positive button leads to settings.
            packageManager.setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, mayAskAgain)
            activity.onRequestPermissionsResult(
                request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)
            )
            val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
            assertEquals(activity.getString(button), dialog.getActionButton(WhichButton.POSITIVE).text.toString())
            // Dismissed so the next round reads its own dialog.
            dialog.dismiss()
        }
    }
}
