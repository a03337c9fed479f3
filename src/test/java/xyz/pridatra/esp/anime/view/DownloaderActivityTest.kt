package xyz.pridatra.esp.anime.view

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Environment
import android.os.Looper
import android.util.Pair
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import java.io.File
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkInfo
import unnamed.Preferences
import unnamed.StorageUtils
import xyz.pridatra.esp.anime.R
import xyz.pridatra.esp.anime.api.AnimeSource
import xyz.pridatra.esp.anime.api.Loader
import xyz.pridatra.esp.anime.downloadmanager.wrapper.DownloadProvider
import xyz.pridatra.esp.anime.model.Anime
import xyz.pridatra.esp.anime.model.Episode
import xyz.pridatra.esp.anime.view.home.PremiumActivity

/**
 * The downloader against an AnimeHay episode page served from 127.0.0.1, whose player lists three
 * sources, one twice; every file answers HEAD with 5 MiB.
 */
@RunWith(RobolectricTestRunner::class)
class DownloaderActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private lateinit var url: String
    /**
     * A getter, so it is built on each use; every row title and file name ends with it, as in
     * "1080p - " followed by this label.
     */
    private val label get() = "[" + AnimeSource.ANIMEHAY.animeSourceCode + "][DR]"

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            // The body reads url only when a request arrives, so the dispatcher can be installed
            // before the server has a port; url is assigned right after start.
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                // The player lists four sources and a.mp4 appears twice with the same 360p label,
                // so the screen should show three rows, not four.
                request.path == "/hay/ep1" -> MockResponse().setBody(
                    """<script>var player = {sources: [{"file":"$url/media/a.mp4","label":"360p"},
                    {"file":"$url/media/b.mp4","label":"1080p"},{"file":"$url/media/c.mkv","label":"480p"},
                    {"file":"$url/media/a.mp4","label":"360p"}]}</script>"""
                )
                // Any /ver/ path returns an iframe pointing at /yourupload/y, whose page names
                // y.mp4, so a TIOANIME episode resolves to exactly one link.
                request.path!!.startsWith("/ver/") -> MockResponse().setBody("<iframe src='$url/yourupload/y'></iframe>")
                request.path == "/yourupload/y" -> MockResponse().setBody("file: '$url/media/y.mp4',")
                // Checked after the path matches, so HEAD requests on the media files get
                // Content-Length 5 × 1048576 = 5242880 bytes, while a GET on a media file falls
                // through to 404.
                request.method == "HEAD" -> MockResponse().setHeader("Content-Length", 5 * 1048576)
                else -> MockResponse().setResponseCode(404)
            }
        }
        // Port 0 lets the system pick a free port, read back through server.port.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        url = "http://127.0.0.1:" + server.port
        Preferences.init(app)
        Preferences.putString("animehay", url)
        Preferences.prefs.edit().putBoolean("parallel_sources_enabled", false).commit()
        // Cleared so links loaded by an earlier test are not carried into this one; the reopening
        // test depends on each open listing its links again.
        Loader.clearLoadedUrls()
        // Mounted storage and the READ_MEDIA_VIDEO grant let a tap get past the storage checks to
        // the download step; the permission test revokes the grant itself.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO)
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Set by open() and kept so a test can later pause, stop, restart or destroy the same
     * activity.
     */
    private lateinit var controller: ActivityController<DownloaderActivity>

    /** Opens the downloader as DownloaderActivity.start does and waits for the anime's rows. */
    private fun open(anime: Anime = hayAnime(), rows: Int = 3): DownloaderActivity {
        // start needs a running Activity to launch from; the intent it fires is recorded on the
        // application and taken back as nextStartedActivity to build the real controller.
        DownloaderActivity.start(Robolectric.buildActivity(android.app.Activity::class.java).setup().get(), anime)
        controller = Robolectric.buildActivity(DownloaderActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val activity = controller.get()
        val list = activity.findViewById<RecyclerView>(R.id.list)
        // Polls for up to 10 seconds: idling the main looper runs posted results and the sleep
        // gives the loading threads time; rows defaults to the three links of the AnimeHay page.
        val end = System.currentTimeMillis() + 10000
        while (list.adapter!!.itemCount < rows && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        return activity
    }

    /**
     * The title "Test: Anime!" becomes the folder "test anime" used by target(): lowercased, with
     * ":" and "!" gone.
     */
    private fun hayAnime() = Anime("$url/hay/1", "Test: Anime!", "", false, "", animeSource = AnimeSource.ANIMEHAY)
        .apply { episodes = arrayListOf(Episode("$url/hay/ep1", "1")) }

    private fun rows(activity: DownloaderActivity) = activity.findViewById<RecyclerView>(R.id.list).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun tap(activity: DownloaderActivity, row: Int) {
        rows(activity)[row].performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Makes the active network a connected one of the given type; TYPE_WIFI lets a download start
     * at once, TYPE_MOBILE first asks for confirmation.
     */
    private fun network(type: Int) = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED)
    )

    /** Where the episode's file goes: Downloads/AnimeOnline/<title as folder>/<episode_quality_label>.mp4. */
    private fun target(name: String) = File(StorageUtils.getDownloadPath(app), "test anime/$name")

    private fun downloads() = shadowOf(app.getSystemService(android.app.DownloadManager::class.java))

    /**
     * Reads a text view out of the latest dialog, cast to MaterialDialog because ShadowDialog
     * returns a plain Dialog.
     */
    private fun dialogText(id: Int) =
        (ShadowDialog.getLatestDialog() as MaterialDialog).findViewById<TextView>(id).text.toString()

    @Test
    fun listShowsTheEpisodeLinksBestFirstWithoutDuplicates() {
        // Rows are ordered by quality, highest first, not by page order: 1080p, 480p, 360p, with
        // the repeated a.mp4 shown once.
        val activity = open()
        assertEquals(
            listOf("1080p - $label", "480p - $label", "360p - $label"),
            rows(activity).map { it.findViewById<TextView>(R.id.title).text.toString() }
        )
        // The HEAD answer of 5242880 bytes divided by 1048576 gives the 5 shown.
        assertEquals("5 MB", rows(activity)[0].findViewById<TextView>(R.id.size).text.toString())
        // The progress bar is hidden once the rows are in.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
    }

    @Test
    fun reopeningForTheSameEpisodeListsItsLinksAgain() {
        // Opened twice with a full destroy in between; each open must yield the one link reached
        // through the /ver/ and /yourupload/ chain, so a finished open's links do not block the
        // next one.
        Preferences.putString("tioanime", url)
        val anime = Anime("show", "Show", "", false, "", animeSource = AnimeSource.TIOANIME)
        anime.episodes = arrayListOf(Episode("/ver/show-1", "1"))
        repeat(2) {
            assertEquals(1, rows(open(anime, 1)).size)
            controller.pause().stop().destroy()
        }
    }

    @Test
    fun theAdsFailReceiverListensOnlyWhileStartedAndOnce() {
        // The broadcast sent while stopped must be ignored and the one sent after restarting must
        // open PremiumActivity exactly once.
        open()
        controller.pause().stop()
        app.sendBroadcast(Intent("ACTION_SHOW_ADS_FAIL"))
        shadowOf(Looper.getMainLooper()).idle()
        controller.start().resume()
        app.sendBroadcast(Intent("ACTION_SHOW_ADS_FAIL"))
        shadowOf(Looper.getMainLooper()).idle()
        // generateSequence drains started activities until null; open() already took the
        // downloader's own intent, so only starts caused by the broadcasts remain.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.map { it.component!!.className }.toList()
        assertEquals(listOf(PremiumActivity::class.java.name), started)
    }

    @Test
    fun aTapOnAnMp4LinkEnqueuesASystemDownloadForPremiumOnly() {
        val activity = open()
        // A free user downloads only once a rewarded video was seen, and none is ever ready.
        tap(activity, 0)
        assertEquals(0, downloads().requestCount)
        Preferences.setPremium(true)
        tap(activity, 0)
        // Row 0 is the 1080p link, b.mp4.
        assertEquals(1, downloads().requestCount)
        val request = shadowOf(downloads().getRequest(0))
        assertEquals("$url/media/b.mp4", request.uri.toString())
        // File name is episode title, quality digits and label joined by underscores: "1", "1080",
        // then the label, plus ".mp4".
        assertEquals(target("1_1080_$label.mp4"), File(request.destination.path!!))
        // An mp4 link carries a single lowercase referer header naming the episode page.
        assertEquals(listOf(Pair("referer", "$url/hay/ep1")), request.requestHeaders)
    }

    @Test
    fun withoutThePermissionTheTapAsksAndDownloadsOnceGranted() {
        Preferences.setPremium(true)
        // With the grant revoked the tap asks for permission instead of downloading; answering
        // with the same request code resumes the held download.
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_VIDEO)
        val activity = open()
        tap(activity, 0)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_MEDIA_VIDEO), asked.requestedPermissions.toList())
        assertEquals(0, downloads().requestCount)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("$url/media/b.mp4", shadowOf(downloads().getRequest(0)).uri.toString())
    }

    @Test
    fun premiumTapOnOtherLinkGoesToDefaultDownloaderWithHeaders() {
        Preferences.setPremium(true)
        network(ConnectivityManager.TYPE_WIFI)
        // Row 1 is the 480p c.mkv link; as a non-mp4 link it goes through the default downloader.
        tap(open(), 1)
        val request = shadowOf(downloads().getRequest(0))
        assertEquals("$url/media/c.mkv", request.uri.toString())
        assertEquals(target("1_480_$label.mp4"), File(request.destination.path!!))
        // Here the headers are a capitalised Referer plus "Range: bytes=0-", and the destination
        // still ends in .mp4.
        assertEquals(listOf(Pair("Referer", "$url/hay/ep1"), Pair("Range", "bytes=0-")), request.requestHeaders)
    }

    @Test
    fun onMobileDataTheDownloadWaitsForConfirmation() {
        Preferences.setPremium(true)
        network(ConnectivityManager.TYPE_MOBILE)
        tap(open(), 1)
        assertEquals(app.getString(R.string.mobile_data), dialogText(com.afollestad.materialdialogs.R.id.md_text_title))
        assertEquals(0, downloads().requestCount)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        // Only the dialog's positive button enqueues the download.
        assertEquals(1, downloads().requestCount)
    }

    @Test
    fun alreadyDownloadedEpisodeIsNotDownloadedAgain() {
        Preferences.setPremium(true)
        val file = target("1_1080_$label.mp4")
        // A file at exactly row 0's target name makes the screen treat the episode as already
        // present.
        file.parentFile!!.mkdirs()
        file.writeText("x")
        tap(open(), 0)
        assertEquals(app.getString(R.string.mess_al_d), dialogText(com.afollestad.materialdialogs.R.id.md_text_message))
        assertEquals(0, downloads().requestCount)
    }

    @Test
    fun admGetsTheLinkAndIsOfferedWhenAbsent() {
        Preferences.setPremium(true)
        // With the ADM provider and no such package installed, the first tap offers a dialog whose
        // positive button opens a store page for the package.
        Preferences.downloadProvider = DownloadProvider.ADM
        network(ConnectivityManager.TYPE_WIFI)
        val activity = open()
        tap(activity, 1)
        assertEquals(app.getString(R.string.use_adm_title), dialogText(com.afollestad.materialdialogs.R.id.md_text_title))
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals("market://details?id=com.dv.adm", shadowOf(app).nextStartedActivity.dataString)

        // Registering a package under that name in the shadow PackageManager makes the second tap
        // hand the link to it instead.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.dv.adm"
            applicationInfo = ApplicationInfo().apply { packageName = "com.dv.adm" }
        })
        tap(activity, 1)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("com.dv.adm.AEditor", intent.component!!.className)
        assertEquals("$url/media/c.mkv", intent.dataString)
        // The title puts the folder name in front with an underscore: "test anime_1_480_" plus the
        // label and ".mp4"; path is the download directory itself.
        assertEquals("test anime_1_480_$label.mp4", intent.getStringExtra("title"))
        assertEquals(StorageUtils.getDownloadPath(app), intent.getStringExtra("path"))
        // The hand-off leaves the system DownloadManager untouched.
        assertEquals(0, downloads().requestCount)
    }
}
