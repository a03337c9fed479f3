/*
 * Loads the playable links for one episode of an anime, shows them highest quality first, and
 * downloads the one the user taps. Choosing an episode, from the drawer fragment or the initial
 * index 0, disposes the previous load, clears the list and asks Loader for new links. Each batch
 * Loader reports through onLinksPlayChanged is deduplicated and sized on an IO thread, then merged
 * into playLinks on the main thread. A tap downloads at once for premium users and otherwise only
 * after a rewarded ad. A receiver registered from onStart to onStop reacts to an ad-failure
 * broadcast.
 */
package xyz.pridatra.esp.anime.view

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import permissions.dispatcher.PermissionRequest
import unnamed.LinkLoadTracker
import unnamed.LinkPlayAdapter
import unnamed.LinkPlayClickListener
import unnamed.LinksPlayListener
import unnamed.Logger
import unnamed.Preferences
import unnamed.RewardedAdListener
import unnamed.RewardedAdsHelper
import unnamed.downloadWithMediaPermission
import unnamed.downloadWithStoragePermission
import unnamed.onPermissionResult
import xyz.pridatra.esp.anime.R
import xyz.pridatra.esp.anime.api.Loader
import xyz.pridatra.esp.anime.downloadmanager.DownloadManager
import xyz.pridatra.esp.anime.model.Anime
import xyz.pridatra.esp.anime.model.LinkPlay
import xyz.pridatra.esp.anime.view.fragment.ChooseEpisodeFragment
import xyz.pridatra.esp.anime.view.home.PremiumActivity

class DownloaderActivity : BaseActivity(), ChooseEpisodeFragment.EpisodeSelectionListener, LinksPlayListener, LinkPlayClickListener {
    /**
     * Read from the "anime" extra in onCreate; start() supplies it, and a missing extra throws on
     * the !!.
     */
    private lateinit var anime: Anime
    /**
     * Index into anime.episodes. updateTitle and both download methods read it, so it must stay
     * within that list.
     */
    private var episodeIndex: Int = 0
    private lateinit var downloadManager: DownloadManager
    private val adapter = LinkPlayAdapter()
    /**
     * Links shown so far for the current episode. Each new batch is merged into it, and
     * reloadLinks empties it.
     */
    private val playLinks = ArrayList<LinkPlay>()
    /**
     * Replaced on every reload rather than reused, because a disposed CompositeDisposable also
     * disposes anything added to it later.
     */
    private var disposable = CompositeDisposable()

    private val linkLoadTracker = LinkLoadTracker()

    companion object {
        fun start(context: Context, anime: Anime) {
            val intent = Intent(context, DownloaderActivity::class.java)
            intent.putExtra("anime", anime)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        anime = intent.getParcelableExtra("anime")!!
        setContentView(R.layout.activity_downloader)

        setupToolbar()
        setupList()
        // The chooser fragment is installed first, and then episode 0 is loaded without waiting
        // for a choice.
        showEpisodeChooser()
        onEpisodeSelected(0)
        // Init
        downloadManager = DownloadManager(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.toolbar_download_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    private fun setupList() {
        adapter.setListener(this)
        findViewById<RecyclerView>(R.id.list).adapter = adapter
        findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(this)
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.episodes -> {
                openEpisodeDrawer()
            }

            android.R.id.home -> {
                onBackPressed()
            }
        }
        // Both handled branches still fall through to the superclass result.
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val episodeMenu = menu.findItem(R.id.episodes)
        // Hidden for a single anime, whose drawer showEpisodeChooser also locks.
        episodeMenu.isVisible = !anime.isSingleAnime
        return super.onPrepareOptionsMenu(menu)
    }

    private fun isEpisodeDrawerOpen(): Boolean {
        return findViewById<DrawerLayout>(R.id.drawer).isDrawerOpen(GravityCompat.END)
    }

    private fun closeEpisodeDrawer() {
        findViewById<DrawerLayout>(R.id.drawer).closeDrawer(GravityCompat.END)
    }

    private fun openEpisodeDrawer() {
        findViewById<DrawerLayout>(R.id.drawer).openDrawer(GravityCompat.END)
    }

    override fun onBackPressed() {
        // While the drawer is open, back only closes it and stays on this screen.
        if (isEpisodeDrawerOpen()) {
            closeEpisodeDrawer()
            return
        }
        super.onBackPressed()
    }

    private fun updateTitle() {
        supportActionBar!!.title = anime.title
        if (!anime.isSingleAnime) {
            // The subtitle joins the episode label with the title of anime.episodes[episodeIndex].
            findViewById<Toolbar>(R.id.toolbar).subtitle =
                "${resources.getString(R.string.episode)} " + anime.episodes[episodeIndex].title
        }
    }

    override fun onEpisodeSelected(index: Int) {
        episodeIndex = index
        updateTitle()
        // The tracker starts before the reload so that it spans the whole load; the first batch
        // handled in onLinksPlayChanged stops it.
        linkLoadTracker.start()
        reloadLinks()
        closeEpisodeDrawer()
    }

    private fun reloadLinks() {
        // Disposing first cancels the previous episode's load and size lookups, so their late
        // results cannot be merged into the new list.
        disposable.dispose()
        Loader.clearLoadedUrls()
        findViewById<MaterialProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        playLinks.clear()
        // Empties the visible list immediately while the progress bar shows.
        adapter.submitList(listOf())
        // The returned composite becomes the one that later batch subscriptions are added to.
        disposable = Loader.loadLinks(this, anime, episodeIndex, this)
    }

    private fun showEpisodeChooser() {
        val fragment = ChooseEpisodeFragment.newInstance(anime)
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.sidebar_fragment, fragment)
            .commit()
        // Disable right drawer
        if (anime.isSingleAnime) {
            // A single anime has nothing to choose, so the drawer cannot be opened.
            findViewById<DrawerLayout>(R.id.drawer).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }
    }

    fun onLinksLoaded() {

    }

    override fun onLinksPlayChanged(links: List<LinkPlay>) {
        // Deduplication and size lookups run on the IO scheduler, and the result comes back on the
        // main thread, where the view updates below must happen.
        val linksObservable =
            Observable.create { it: ObservableEmitter<List<LinkPlay>> ->
                emitUniqueLinks(links, it)
            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

        val linksDisposable = linksObservable.subscribe({ uniqueLinks ->
            linkLoadTracker.stop()
            findViewById<MaterialProgressBar>(R.id.progressBar).visibility = View.GONE

            // Example: playLinks holds a 720 link, and the batch brings 1080 with size 0 and 480
            // with size 5. The zero-size link is dropped, and sorting gives 720, 480.
            val mergedLinks = ArrayList<LinkPlay>()
            mergedLinks.addAll(this.playLinks)
            mergedLinks.addAll(uniqueLinks.filter { it.fileSize > 0 })
            val sortedLinks = mergedLinks.sortedWith(LinkPlayComparator())

            adapter.submitList(sortedLinks)

            this.playLinks.clear()
            this.playLinks.addAll(sortedLinks)
        }) { throwable ->
            Logger.logException(Exception(throwable))
        }

        // Added to the current composite so that a later reload or onDestroy cancels it.
        disposable.add(linksDisposable)
    }

    override fun onLinkPlayClick(linkPlay: LinkPlay) {
        // Premium users download directly. Android 13 and later take the media-permission path,
        // and older versions take the storage-permission path.
        if (Preferences.isPremium()) {
            // Start download
            if (isAndroid13OrLater()) {
                downloadWithMediaPermission(linkPlay)
            } else {
                downloadWithStoragePermission(linkPlay)
            }
        } else {
            // Everyone else must finish a rewarded ad; the download starts only in onRewarded.
            RewardedAdsHelper.getInstance(this)
                .showLevelPlayAd(this, object : RewardedAdListener {
                    override fun onRewarded() {
                        // Start download
                        if (isAndroid13OrLater()) {
                            downloadWithMediaPermission(linkPlay)
                        } else {
                            downloadWithStoragePermission(linkPlay)
                        }
                    }

                    override fun onAdFailed() {
                        Toast.makeText(
                            this@DownloaderActivity,
                            resources.getString(
                                R.string.online_user_mode_ads_error
                            ),
                            Toast.LENGTH_SHORT
                        ).show()
                        // When the ad fails, the user is sent to PremiumActivity instead of
                        // downloading.
                        startActivity(Intent(this@DownloaderActivity, PremiumActivity::class.java))
                    }
                })
        }
    }

    fun requestStoragePermission(permissionRequest: PermissionRequest) {
        // Continues the permission request at once, without showing a rationale.
        permissionRequest.proceed()
    }

    fun downloadLink(linkPlay: LinkPlay) {
        downloadManager.startDownload(linkPlay, anime, this.anime.episodes[episodeIndex], this)
    }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    fun downloadLinkScoped(linkPlay: LinkPlay) {
        // Makes the same call as downloadLink and is marked for API 33 and later.
        downloadManager.startDownload(linkPlay, anime, this.anime.episodes[episodeIndex], this)
    }

    override fun onDestroy() {
        disposable.dispose()
        // Clears Loader's loaded addresses, as reloadLinks does, once no more loads will run.
        Loader.clearLoadedUrls()
        super.onDestroy()
    }

    override fun onStop() {
        // Pairs with the registration in onStart, so broadcasts are handled only while the
        // activity is started.
        unregisterReceiver(adsFailReceiver)
        super.onStop()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Passes the result to the permission helper before the superclass sees it.
        onPermissionResult(requestCode, grantResults)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onStart() {
        super.onStart()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // API 33 and later take an explicit export flag when a receiver is registered at
            // runtime.
            registerReceiver(
                adsFailReceiver,
                IntentFilter("ACTION_SHOW_ADS_FAIL"),
                Context.RECEIVER_EXPORTED
            )
        } else {
            registerReceiver(adsFailReceiver, IntentFilter("ACTION_SHOW_ADS_FAIL"))
        }
    }

    private val adsFailReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // Acts only on this action, which mirrors onAdFailed by showing a toast and opening
            // PremiumActivity.
            if (intent.action == "ACTION_SHOW_ADS_FAIL") {
                Toast.makeText(
                    this@DownloaderActivity,
                    resources.getString(R.string.online_user_mode_ads_error),
                    Toast.LENGTH_SHORT
                ).show()
                startActivity(Intent(this@DownloaderActivity, PremiumActivity::class.java))
            }
        }
    }

    // Drops links with a duplicate address, fetches each file size and emits the rest
    private fun emitUniqueLinks(
        links: List<LinkPlay>,
        emitter: ObservableEmitter<List<LinkPlay>>
    ) {
        try {
            // Keeps the first link for each address. Example: addresses A, B, A give A, B.
            val uniqueLinks = HashSet<String>()
            val filteredLinks = links.filter { linkPlay ->
                if (uniqueLinks.contains(linkPlay.link)) {
                    return@filter false
                }
                uniqueLinks.add(linkPlay.link)
                return@filter true
            }
            // Sizes are fetched only for the links left after deduplication.
            filteredLinks.forEach { linkPlay ->
                linkPlay.updateFileSize()
            }
            emitter.onNext(filteredLinks)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        emitter.onComplete()
    }

    private fun isAndroid13OrLater(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
    }

    /**
     * Storage refused for good: the download cannot run, and the system no longer asks.
     */
    fun onLoadEmpty() {
        // Shows the permission message for the case where storage access has been refused
        // permanently.
        Toast.makeText(this, R.string.install_permission, Toast.LENGTH_LONG).show()
    }

    fun showPermissionDialog() {
        // A dialog carrying the same permission message, titled with the download string.
        MaterialDialog(this).show {
            title(R.string.download)
            message(R.string.install_permission)
        }
    }
}
