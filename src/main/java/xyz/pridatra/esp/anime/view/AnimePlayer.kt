/*
 * Plays one anime's episodes full screen in a VideoView, with quality, episode, speed, orientation
 * and picture-in-picture controls. onCreate reads the anime and episode index from the intent.
 * startPlayWithCheckRecent may then offer the last watched episode before loadEpisodeLinks asks
 * Loader for links. onLinksLoaded fills linkPlays, picks qualityIndex and calls startPlayback, and
 * onPrepared then enables the controls and seeks to resumePosition. PlayerHandler carries two
 * messages: 0, a once-a-second progress refresh, and 1, the delayed overlay hide. A player error
 * moves to the next link. Progress is saved to AnimeDb when playback becomes ready, completes or
 * enters picture-in-picture.
 */
package xyz.pridatra.esp.anime.view

import android.annotation.TargetApi
import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.util.Rational
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.afollestad.materialdialogs.MaterialDialog
import com.devbrackets.android.exomedia.ui.widget.VideoView
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory

import java.lang.ref.WeakReference

import kotlin.math.abs

import unnamed.AdEvents
import unnamed.AnimeDb
import unnamed.BufferUpdateListener
import unnamed.DeviceUtils
import unnamed.LinkCallback
import io.reactivex.disposables.CompositeDisposable
import unnamed.LinkState
import unnamed.Logger
import unnamed.NetworkUtils
import unnamed.PlaybackListener
import unnamed.PlayerAnalyticsListener
import unnamed.Preferences
import unnamed.RewardedAdsHelper
import unnamed.ScreenOrientationHelper
import unnamed.TimeFormatter
import unnamed.UserAgents
import unnamed.VideoGestureListener
import org.greenrobot.eventbus.EventBus

import xyz.pridatra.esp.anime.R
import xyz.pridatra.esp.anime.ads.BannerWrapper
import xyz.pridatra.esp.anime.ads.OfferRemoveAds
import xyz.pridatra.esp.anime.ads.XyzBanner
import xyz.pridatra.esp.anime.api.Loader
import xyz.pridatra.esp.anime.bus.BusEvent
import xyz.pridatra.esp.anime.model.Anime
import xyz.pridatra.esp.anime.model.Episode
import xyz.pridatra.esp.anime.model.LinkPlay
import xyz.pridatra.esp.anime.utils.AppConfig
import xyz.pridatra.esp.anime.utils.ScreenOrientationPlayer
import xyz.pridatra.esp.anime.view.fragment.ChooseEpisodeFragment
import xyz.pridatra.esp.anime.view.fragment.ChooseQualityPlayerFragment
import xyz.pridatra.esp.anime.view.widget.HandleGesturePlayer
import xyz.pridatra.esp.anime.view.widget.SquareButton

/**
 * The activity is itself the listener that VideoView, HandleGesturePlayer, the episode drawer
 * fragment and Loader call back into, so those callbacks all change the fields declared below.
 */
class AnimePlayer : BaseActivity(),
    VideoGestureListener,
    BufferUpdateListener,
    PlaybackListener,
    HandleGesturePlayer.Listener,
    ChooseEpisodeFragment.EpisodeSelectionListener,
    LinkCallback {

    companion object {
        private const val ID_CHOOSE_QUALITY = "CHOOSE_QUALITY"

        /**
         * This lives in the companion object, so it is shared by every AnimePlayer instance. While
         * it is true, showLinkError returns without showing anything; nothing in this class sets
         * it.
         */
        @JvmField
        var suppressErrorDialog = false

        /**
         * The extras "anime" and "position_episode" must match the keys read by
         * loadAnimeFromIntent and onNewIntent. position is an index into anime.episodes, not an
         * episode id.
         */
        fun launch(
            context: Context,
            anime: Anime,
            position: Int,
        ) {
            val intent = Intent(context, AnimePlayer::class.java)
            intent.putExtra("anime", anime)
            intent.putExtra("position_episode", position)
            context.startActivity(intent)
        }
    }

    private lateinit var anime: Anime
    /**
     * This is an index into linkPlays. loadEpisodeLinks resets it to 0 for each episode, and it is
     * then changed by onLinksLoaded, the quality dialog or skipToNextLink.
     */
    private var qualityIndex = 0
    /**
     * This is in milliseconds and is applied by onPrepared only when it lies in 1 until duration.
     * It comes from AnimeDb per episode, or from the current position on a quality switch or link
     * fallback.
     */
    private var resumePosition = 0L
    /**
     * This is assigned only in onPrepared, so it stays 0 before the first prepare, and
     * updateProgressUi skips its division while it is 0.
     */
    private var duration = 0L
    /**
     * This is an index into anime.episodes. onEpisodeSelected and onNewIntent change it before
     * links are loaded.
     */
    private var episodeIndex = 0
    /**
     * This is first assigned in loadEpisodeLinks. saveWatchProgress reads it unguarded, while
     * hasPlayableLinks checks isInitialized before relying on it.
     */
    private lateinit var currentEpisode: Episode
    private lateinit var animeDb: AnimeDb
    /**
     * This holds the current episode's links, ordered by LinkQualityComparator (lowest quality
     * first) and unique by URL within each batch. It is cleared whenever the episode or the anime
     * changes.
     */
    private val linkPlays = ArrayList<LinkPlay>()
    /**
     * This is replaced by each loadEpisodeLinks call and disposed on an episode change, a new
     * intent and onDestroy, so results for an old episode are not appended here.
     */
    private var linkSubscription: CompositeDisposable = CompositeDisposable()
    private lateinit var gestureHandler: HandleGesturePlayer
    /**
     * Message 0 refreshes the progress UI and re-posts itself every second. Message 1 hides the
     * overlays after getHideDelayMs.
     */
    private lateinit var delayHandler: PlayerHandler
    /**
     * Both values stay 0 until onVideoSizeChanged fires. onPrepareOptionsMenu shows the PiP item
     * only once the width is above 0, and enterPipMode uses them as the aspect ratio.
     */
    private var videoWidth = 0
    private var videoHeight = 0

    private var systemUiFlags = 0
    /**
     * This is created only when supportsPictureInPicture is true, and enterPipMode checks the same
     * condition before touching it.
     */
    private lateinit var pipParamsBuilder: PictureInPictureParams.Builder
    /**
     * This is set when playback is paused by the play button or by onStop. onStart consumes it to
     * call start(), onLinksLoaded skips autoplay while it is set, and startPlayback clears it.
     */
    private var resumeOnStart = false
    private var isTvDevice = false
    /**
     * checkTvDevice raises this to 15_000 on TV. It is read through getHideDelayMs for every
     * delayed hide.
     */
    private var hideDelayMs = 10_000L
    /**
     * This is marked loaded in onLinksLoaded and reset wherever linkPlays is cleared.
     */
    private val linkState = LinkState()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The order below matters. anime must be read before the toolbar, drawer and recent check
        // use it, delayHandler must exist before listeners post to it, and checkTvDevice sets
        // hideDelayMs before any hide is posted.
        Preferences.resetSession()
        applyStatusBarColor(Color.parseColor("#90000000"))
        setupWindowFlags()
        loadAnimeFromIntent()
        animeDb = AnimeDb.getInstance(this)
        delayHandler = PlayerHandler(WeakReference(this))
        setContentView(R.layout.activity_player)
        applyOrientation()
        checkTvDevice()
        setupToolbar()
        initExtra()
        setupVideoListeners()
        setupGestures()
        setupListeners()
        initPipParams()
        setupDrawer()
        setupBanner()
        updateNextButton()
        updatePreviousButton()
        startPlayWithCheckRecent()
    }

    /**
     * Because linkPlays is sorted ascending, this picks the lowest link at 720 or above. [360,
     * 480, 720, 1080] gives 2, and [360, 480] gives -1, so qualityIndex is kept (0 after
     * loadEpisodeLinks).
     */
    private fun findHdQualityIndex(): Int =
        linkPlays.indexOfFirst { it.quality >= 720 }.takeIf {
            it != -1
        } ?: qualityIndex

    /**
     * This works the same way with 360 as the floor. [240, 360, 720] gives 1, and [144, 240] falls
     * back to qualityIndex.
     */
    private fun findSdQualityIndex(): Int =
        linkPlays.indexOfFirst { it.quality >= 360 }.takeIf {
            it != -1
        } ?: qualityIndex

    @TargetApi(Build.VERSION_CODES.O)
    private fun initPipParams() {
        if (supportsPictureInPicture()) {
            pipParamsBuilder = PictureInPictureParams.Builder()
        }
    }

    /**
     * Both checks are needed: PictureInPictureParams exists only from API 26 (O), and the device
     * must also declare the picture-in-picture feature.
     */
    private fun supportsPictureInPicture(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)

    /**
     * A pending hide (message 1) is removed first so an older timer cannot hide the overlays just
     * after they reappear. Callers such as toggleControls post a fresh one.
     */
    private fun showOverlays() {
        delayHandler.removeMessages(1)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.animate().translationY(0f).start()

        val bottom = findViewById<LinearLayout>(R.id.bottom)
        bottom.animate().translationY(0f).start()

        val banner = findViewById<XyzBanner>(R.id.banner)
        banner.animate().translationY(0f).start()
    }

    /**
     * The toolbar is moved up by its own height and the bottom bar down by its own height. The
     * banner goes up by the navbar dimension plus its height, and the episode drawer is closed. A
     * negative toolbar translationY is what onTapToggleControls and isToolbarVisible treat as
     * hidden.
     */
    private fun hideOverlays() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.animate().translationY(-toolbar.height.toFloat()).start()

        val bottom = findViewById<LinearLayout>(R.id.bottom)
        bottom.animate().translationY(bottom.height.toFloat()).start()

        val ads = findViewById<XyzBanner>(R.id.banner)
        ads
            .animate()
            .translationY(
                -resources
                    .getDimensionPixelOffset(R.dimen.heigh_navbar)
                    .toFloat() -
                    ads.height,
            )
            .start()
        findViewById<DrawerLayout>(R.id.drawer).closeDrawer(Gravity.END)
    }

    private fun hideAllUi() {
        applyImmersiveFlags()
        hideOverlays()
    }

    /**
     * The pause is posted through runOnUiThread so callers from any thread can use it. On the UI
     * thread it runs at once.
     */
    private fun pauseVideoOnUi() {
        runOnUiThread { pauseVideo() }
    }

    /**
     * Nothing happens while the activity is finishing.
     */
    private fun pauseVideo() {
        val videoView = findViewById<VideoView>(R.id.videoView)
        if (videoView != null && !isFinishing) {
            videoView.pause()
        }
    }

    /**
     * XOR flips the fullscreen, hide-navigation and layout-stable bits, and immersive sticky is
     * then forced on. After applyImmersiveFlags set all of them, this clears those three, which
     * brings the system bars back while keeping immersive sticky and layout-hide-navigation.
     */
    private fun toggleSystemUi() {
        val flags =
            (window.decorView.systemUiVisibility xor View.SYSTEM_UI_FLAG_FULLSCREEN xor
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION xor View.SYSTEM_UI_FLAG_LAYOUT_STABLE) or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        window.decorView.systemUiVisibility = flags
    }

    /**
     * This formats a signed millisecond value as minutes and seconds, and totalSeconds holds whole
     * seconds. Minutes never roll into hours: -75_000 gives "-01 : 15", 3_725_000 gives "+62 : 05"
     * and 0 gives "+00 : 00".
     */
    private fun formatTime(t: Long): String {
        var time = t
        var secondsText = ""
        val sign = if (time < 0) 1 else 0
        time = abs(time)
        val totalSeconds = time / 1000

        var minutesText = (totalSeconds.toInt() / 60).toString()
        if (totalSeconds.toInt() % 60 < 10) secondsText = "0"
        secondsText += (totalSeconds.toInt() % 60).toString()

        minutesText = if (minutesText.toInt() < 10) "0$minutesText" else minutesText
        return "${if (sign != 0) "-" else "+"}$minutesText : $secondsText"
    }

    /**
     * The indicator appears only if the volume swipe setting is on. setupGestures hides it again
     * on ACTION_UP.
     */
    override fun showVolumeSwipe(volume: Int) {
        if (ScreenOrientationHelper.isVolumeSwipeEnabled(this)) {
            findViewById<TextView>(R.id.infoSwipe).visibility = View.VISIBLE
            findViewById<TextView>(R.id.infoSwipe).setCompoundDrawablesWithIntrinsicBounds(
                ContextCompat.getDrawable(this, R.drawable.ic_icon_volum),
                null,
                null,
                null,
            )
            findViewById<TextView>(R.id.infoSwipe).text = volume.toString()
        }
    }

    /**
     * This mirrors showVolumeSwipe, using the brightness setting and icon.
     */
    override fun showBrightnessSwipe(brightness: Int) {
        if (ScreenOrientationHelper.isBrightnessSwipeEnabled(this)) {
            findViewById<TextView>(R.id.infoSwipe).visibility = View.VISIBLE
            findViewById<TextView>(R.id.infoSwipe).setCompoundDrawablesWithIntrinsicBounds(
                ContextCompat.getDrawable(this, R.drawable.ic_icon_brightness),
                null,
                null,
                null,
            )
            findViewById<TextView>(R.id.infoSwipe).text = brightness.toString()
        }
    }

    override fun hideSeekPreview() {
        findViewById<TextView>(R.id.time_seek).visibility = View.GONE
    }

    /**
     * The target time is shown with its sign and the offset without "+". Target 65_000 with offset
     * 5_000 gives "+01 : 05(00 : 05)", and offset -10_000 keeps its sign as "(-00 : 10)".
     */
    override fun onSeekPreview(
        timeOffset: Long,
        targetTime: Int,
    ) {
        findViewById<TextView>(R.id.time_seek).visibility = View.VISIBLE
        findViewById<TextView>(R.id.time_seek).text =
            "${formatTime(targetTime.toLong())}(${formatTime(timeOffset).replace("+", "")})"
    }

    /**
     * A toolbar above its rest position means the controls are hidden, so a tap shows them.
     * Otherwise the tap hides everything at once, without waiting for the timer.
     */
    override fun onTapToggleControls() {
        if (findViewById<Toolbar>(R.id.toolbar).translationY < 0f) {
            toggleControls()
        } else {
            hideAllUi()
        }
    }

    /**
     * The system bars are toggled, the overlays are shown, and a new hide is scheduled, so the
     * controls disappear again after getHideDelayMs.
     */
    private fun toggleControls() {
        toggleSystemUi()
        showOverlays()
        postDelayedHide()
    }

    /**
     * Every path ends in loadEpisodeLinks: directly, or through onAdClosed when a rewarded ad was
     * shown. Ads are considered only when more than 300000 ms (5 min) have passed since the last
     * ad was recorded and the user is not premium.
     */
    private fun startPlayWithAds() {
        Logger.debug("AnimePlayer", "startPlayWithAds")
        val adIntervalPassed = Preferences.getTimeSinceLastAd() > 300000L
        val canShowAds = adIntervalPassed && !Preferences.isPremium()
        if (canShowAds) {
            Logger.debug("AnimePlayer", "startPlayWithAds $adIntervalPassed")
            val adListener =
                object : AdEvents.Listener {
                    override fun onAdLoaded() {
                    }

                    override fun onAdRewarded() {
                    }

                    override fun onAdClosed() {
                        loadEpisodeLinks()
                    }

                    // Recording the show time here restarts the five-minute ad interval checked at
                    // the top of startPlayWithAds.
                    override fun onAdShowed() {
                        Preferences.saveLastAdShownTime()
                        findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
                    }

                    override fun onAdClicked() {
                    }

                    override fun onAdDismissed() {
                    }
                }
            // The activity's listener replaces any previous listener on the shared helper.
            // onDestroy later sets it to null.
            val rewardedAds = RewardedAdsHelper.getInstance(this)
            rewardedAds.setListener(adListener)
            val shouldShowReward =
                rewardedAds.isAdReady() &&
                    Preferences.isAdsEnabled() &&
                    Preferences.isAdsAllowed() &&
                    !Preferences.isPremium()
            if (shouldShowReward) {
                pauseVideoOnUi()
                rewardedAds.showAd()
            } else {
                loadEpisodeLinks()
            }
        } else {
            loadEpisodeLinks()
        }
    }

    /**
     * The recent episode is found by id. If no episode matches, lastIndex stays 0, so a launch at
     * index 2 would offer episode 0. When the recent episode is the launched one, links load
     * without a dialog.
     */
    private fun startPlayWithCheckRecent() {
        findViewById<Toolbar>(R.id.toolbar).title = anime.title
        pauseVideoOnUi()
        if (animeDb.hasRecent(anime.id)) {
            val lastEpisodeId = animeDb.getRecentEpisodeId(anime.id)
            var lastIndex = 0
            // The loop does not stop at the first match, so with duplicate ids the last matching
            // index wins.
            anime.episodes.forEachIndexed { index, episode ->
                if (episode.id == lastEpisodeId) {
                    lastIndex = index
                }
            }
            if (lastIndex != episodeIndex) {
                val dialog = MaterialDialog(this)
                val message = getString(R.string.ask_continue_play_last_eps)
                dialog.message(null, message.replace("{last_eps}", anime.episodes[lastIndex].title))
                // continue from the last watched episode
                dialog.positiveButton(R.string.continue_last_eps) {
                    episodeIndex = lastIndex
                    loadEpisodeLinks()
                    dialog.dismiss()
                }
                // play the chosen episode
                dialog.negativeButton(R.string.play_chosen_eps) {
                    loadEpisodeLinks()
                    dialog.dismiss()
                }
                dialog.show()
            } else {
                loadEpisodeLinks()
            }
        } else {
            loadEpisodeLinks()
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must choose. The hide timer is removed so the
     * overlays stay up meanwhile, and Cancel restarts the video and reschedules the hide.
     */
    private fun showExitConfirm() {
        pauseVideoOnUi()
        delayHandler.removeMessages(1)
        val dialog = MaterialDialog(this)
        dialog.message(R.string.exit_player)
        dialog.cancelable(false)
        // confirm exit
        dialog.positiveButton(R.string.exit) {
            finish()
        }
        dialog.negativeButton(R.string.cancel) {
            findViewById<VideoView>(R.id.videoView).start()
            delayHandler.sendEmptyMessageDelayed(1, getHideDelayMs())
            dialog.dismiss()
        }
        dialog.show()
    }

    private fun showLinkError() {
        if (suppressErrorDialog) {
            return
        }
        // Exceptions from building or showing the dialog are logged instead of being thrown into
        // the caller.
        try {
            val dialog = MaterialDialog(this)
            dialog.title(R.string.link_error_title)
            dialog.message(R.string.link_error_message)
            dialog.negativeButton(R.string.ok)
            dialog.show()
        } catch (ex: Exception) {
            Logger.error(ex)
        }
    }

    private fun initExtra() {
    }

    /**
     * The buffered percent is used directly because the seek bar works on the 0 to 100 scale that
     * updateProgressUi and the seek listener also use.
     */
    override fun onBufferingUpdate(bufferedPercent: Int) {
        findViewById<SeekBar>(R.id.seekbar).secondaryProgress = bufferedPercent
    }

    /**
     * The class loader is set so the Anime Parcelable can be unmarshalled. The intent must carry
     * "anime", as launch does: !! throws when it is absent, and with no extras at all anime stays
     * uninitialized.
     */
    fun loadAnimeFromIntent() {
        val extras = intent.extras
        if (extras != null) {
            extras.classLoader = AnimePlayer::class.java.classLoader
            anime = extras.getParcelable<Anime>("anime")!!
            episodeIndex = extras.getInt("position_episode", 0)
        }
    }

    private fun setupToolbar() {
        findViewById<Toolbar>(R.id.toolbar).also {
            it.setTitleTextColor(Color.WHITE)
            it.setSubtitleTextColor(Color.WHITE)
            it.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_back_grey)
            it.title = anime.title
        }
        // This must follow the toolbar lookup, because the !! on supportActionBar relies on the
        // toolbar just being installed as the action bar.
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * The banner loads only when all four conditions hold. Otherwise it is hidden, yet
     * hideOverlays and showOverlays still animate it.
     */
    private fun setupBanner() {
        if (AppConfig.isPlayerBannerEnabled() && Preferences.isAdsAllowed() && Preferences.isAdsEnabled() &&
            !Preferences.isPremium()
        ) {
            findViewById<XyzBanner>(R.id.banner).setAdUnitId(AppConfig.getBannerAdUnitId())
            findViewById<XyzBanner>(R.id.banner).setSize(BannerWrapper.BannerSize.SMALL)
            findViewById<XyzBanner>(R.id.banner).setOfferRemoveAds(OfferRemoveAds.SMALL_BANNER)
            findViewById<XyzBanner>(R.id.banner).loadAd()
        } else {
            findViewById<XyzBanner>(R.id.banner).visibility = View.GONE
        }
    }

    /**
     * The episode list fragment is replaced on every call, which lets onNewIntent rebuild it for a
     * new anime. Opening the drawer cancels the pending hide, and closing it reschedules one.
     */
    private fun setupDrawer() {
        try {
            val episodesFragment = ChooseEpisodeFragment.newInstance(anime)
            supportFragmentManager.beginTransaction().replace(
                R.id.drawer_right,
                episodesFragment,
            ).commit()
            findViewById<DrawerLayout>(R.id.drawer).addDrawerListener(
                object : DrawerLayout.DrawerListener {
                    override fun onDrawerSlide(
                        drawerView: View,
                        slideOffset: Float,
                    ) {
                    }

                    override fun onDrawerOpened(drawerView: View) {
                        delayHandler.removeMessages(1)
                    }

                    override fun onDrawerClosed(drawerView: View) {
                        delayHandler.sendEmptyMessageDelayed(1, getHideDelayMs())
                    }

                    override fun onDrawerStateChanged(newState: Int) {
                    }
                },
            )
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun setupListeners() {
        findViewById<SeekBar>(R.id.seekbar).setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar?,
                    progress: Int,
                    fromUser: Boolean,
                ) {
                    if (fromUser) {
                        // Progress is a percentage of duration. With duration 1_200_000 and
                        // progress 25 this seeks to 300_000.
                        findViewById<VideoView>(R.id.videoView).seekTo(duration * progress / 100)
                    }
                }

                // While the user drags, the overlays must not hide, so the timer is stopped and
                // then restarted when the touch ends.
                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    delayHandler.removeMessages(1)
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    delayHandler.sendEmptyMessageDelayed(1, getHideDelayMs())
                }
            },
        )
        findViewById<Button>(R.id.quality)
            .setOnClickListener { onQualityButtonClick(it) }

        findViewById<ImageButton>(R.id.play)
            .setOnClickListener { onPlayButtonClick(it) }
        findViewById<ImageButton>(R.id.screenOrientation)
            .setOnClickListener { onOrientationButtonClick(it) }

        findViewById<ImageButton>(R.id.foward10)
            .setOnClickListener { onForwardButtonClick(it) }

        findViewById<ImageButton>(R.id.rewind10)
            .setOnClickListener { onRewindButtonClick(it) }

        findViewById<SquareButton>(R.id.playbackSpeed)
            .setOnClickListener { onSpeedButtonClick(it) }
    }

    /**
     * Picking the current index does nothing. A different index stores the current position and
     * calls startPlayback, and onPrepared seeks back to that position on the new link. While the
     * dialog is open, the video is paused and the hide timer is off.
     */
    private fun onQualityButtonClick(v: View) {
        if (linkPlays.isNotEmpty()) {
            val frag =
                ChooseQualityPlayerFragment.newInstance(
                    linkPlays,
                    qualityIndex,
                )
            frag.setOnChangeLinkPlayListener { index ->
                if (index != qualityIndex) {
                    frag.dismiss()
                    qualityIndex = index
                    resumePosition = findViewById<VideoView>(R.id.videoView).getCurrentPosition()
                    startPlayback()
                }
            }
            // Dismissal resumes the video and restarts the hide timer, whether or not the quality
            // changed.
            frag.setOnDismissListener {
                findViewById<VideoView>(R.id.videoView).start()
                postDelayedHide()
            }
            frag.show(supportFragmentManager, ID_CHOOSE_QUALITY)
            pauseVideoOnUi()
            delayHandler.removeMessages(1)
        }
    }

    /**
     * The VideoView's isPlaying() decides whether this press pauses or starts.
     */
    private fun onPlayButtonClick(v: View) {
        Logger.debug("AnimePlayer", findViewById<VideoView>(R.id.videoView).isPlaying().toString())
        if (findViewById<VideoView>(R.id.videoView).isPlaying()) {
            pauseVideoOnUi()
            // Setting the flag here makes onStart call start() and keeps onLinksLoaded from starting
            // playback on its own.
            resumeOnStart = true
        } else {
            resumeOnStart = false
            findViewById<VideoView>(R.id.videoView).start()
        }
    }

    /**
     * This flips the stored orientation preference between landscape and portrait.
     * applyOrientation then applies the requested orientation, padding and icon from that
     * preference.
     */
    private fun onOrientationButtonClick(v: View) {
        var orientation = ScreenOrientationHelper.getOrientation(this)
        if (orientation == ScreenOrientationPlayer.LANDSCAPE) {
            orientation = ScreenOrientationPlayer.PORTRAIT
            findViewById<ImageButton>(R.id.screenOrientation)
                .setImageResource(R.drawable.ic_landscape)
        } else {
            orientation = ScreenOrientationPlayer.LANDSCAPE
            findViewById<ImageButton>(R.id.screenOrientation)
                .setImageResource(R.drawable.ic_portrait)
        }
        ScreenOrientationHelper.setOrientation(this, orientation)
        applyOrientation()
    }

    private fun onForwardButtonClick(v: View) {
        // This uses a fixed 10_000 ms step, clamped to the duration: 95_000 of
        // 100_000 seeks to 100_000.
        var seekPosition = findViewById<VideoView>(R.id.videoView).getCurrentPosition() + 10_000
        seekPosition = if (seekPosition > findViewById<VideoView>(R.id.videoView).getDuration()) {
            findViewById<VideoView>(R.id.videoView).getDuration()
        } else {
            seekPosition
        }
        findViewById<VideoView>(R.id.videoView).seekTo(seekPosition)
    }

    /**
     * The seek uses a fixed 10_000 ms step, clamped at 0, so 4_000 seeks to 0.
     */
    private fun onRewindButtonClick(v: View) {
        var seekPosition = findViewById<VideoView>(R.id.videoView).getCurrentPosition() - 10_000
        seekPosition = if (seekPosition < 0) 0 else seekPosition
        findViewById<VideoView>(R.id.videoView).seekTo(seekPosition)
    }

    /**
     * The label shows the chosen speed with an X suffix, for example 1.5 becomes "1.5X".
     */
    private fun onSpeedButtonClick(v: View) {
        showChooseSpeedDialog(
            findViewById<VideoView>(R.id.videoView).getPlaybackSpeed(),
        ) { speed ->
            findViewById<VideoView>(R.id.videoView).setPlaybackSpeed(speed)
            findViewById<SquareButton>(R.id.playbackSpeed).text = "${speed}X"
        }
    }

    /**
     * An index outside linkPlays does nothing, and an empty link shows the error dialog. The seek
     * to resumePosition is not done here; it happens in onPrepared once the new source is ready.
     */
    private fun startPlayback() {
        Log.wtf("AnimePlayer", "play")
        if (qualityIndex < linkPlays.size) {
            val playLinkAnime = linkPlays[qualityIndex]
            if (playLinkAnime.link.isNotEmpty()) {
                val video = findViewById<VideoView>(R.id.videoView)
                val mediaSource = buildMediaSource(playLinkAnime)
                // The headers and stream type chosen in buildMediaSource travel with this source,
                // while the Uri names the same link.
                video.setVideoURI(Uri.parse(playLinkAnime.link), mediaSource)

                findViewById<Button>(R.id.quality)
                    .setText(playLinkAnime.quality.toString())
                video.requestFocus()
                video.start()
                resumeOnStart = false
            } else {
                showLinkError()
            }
        }
    }

    /**
     * This re-posts message 0 every 1000 ms, so the loop runs until removeMessages(0) stops it
     * when playback pauses. Current 300_000 of duration 1_200_000 sets the seek bar to 25.
     */
    fun updateProgressUi() {
        if (duration > 0) {
            val current = findViewById<VideoView>(R.id.videoView).getCurrentPosition()
            findViewById<TextView>(R.id.current)
                .setText(TimeFormatter.format(current))
            findViewById<SeekBar>(R.id.seekbar).progress =
                (current * 100 / duration).toInt()
        }
        delayHandler.sendEmptyMessageDelayed(0, 1000)
    }

    override fun onLinksLoaded(links: List<LinkPlay>) {
        Logger.debug("AnimePlayer", "${linkPlays.size} ${links.size} $links")
        // Sorting comes before distinctBy, which keeps the first entry per URL, so the lowest
        // quality label wins for a duplicated link. For example, the same URL at 720 and 360 stays
        // only as 360.
        linkPlays.addAll(
            links
                .sortedWith(LinkQualityComparator())
                .distinctBy { it.link },
        )
        linkState.markLoaded()
        findViewById<Button>(R.id.quality).visibility = if (linkPlays.isNotEmpty()) {
            View.VISIBLE
        } else {
            View.GONE
        }
        // Playback starts here only when isPlaying() is false, the device is online and resumeOnStart is
        // clear. Otherwise the links are only offered through the quality button.
        if (!findViewById<VideoView>(R.id.videoView).isPlaying() && NetworkUtils.isConnected(this) && !resumeOnStart) {
            // The HD or SD preference picks the lowest link at or above 720 or 360, and
            // qualityIndex, reset to 0, is the fallback.
            qualityIndex = if (ScreenOrientationHelper.isHdQualityPreferred(this)) {
                findHdQualityIndex()
            } else {
                findSdQualityIndex()
            }
            startPlayback()
        }
    }

    /**
     * This is reached from the drawer, onNext, onPrevious and onCompletion. The old links and
     * request are dropped before startPlayWithAds, so a late result from the previous episode
     * cannot reach the new list. The upper bound of position is checked only later, in
     * loadEpisodeLinks.
     */
    override fun onEpisodeSelected(position: Int) {
        if (!isFinishing && !isDestroyed) {
            Logger.debug("AnimePlayer", "onChangedEpisode $position")
            findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
            linkPlays.clear()
            episodeIndex = position
            linkState.reset()
            linkSubscription.dispose()
            Loader.clearLoadedUrls()
            updateNextButton()
            updatePreviousButton()
            startPlayWithAds()
            findViewById<DrawerLayout>(R.id.drawer).closeDrawer(Gravity.END)
        }
    }

    /**
     * The playback controls stay disabled from here until onPrepared enables them again. An index
     * past the last episode shows the link error instead of loading.
     */
    private fun loadEpisodeLinks() {
        Log.wtf("AnimePlayer", "loadLinkPlayAnime")
        if (isFinishing || isDestroyed) {
            return
        }
        if (episodeIndex >= anime.episodes.size) {
            showLinkError()
            return
        }
        findViewById<ImageButton>(R.id.play).isEnabled = false
        findViewById<SeekBar>(R.id.seekbar).isEnabled = false
        findViewById<ImageButton>(R.id.rewind10).isEnabled = false
        findViewById<ImageButton>(R.id.foward10).isEnabled = false
        findViewById<SquareButton>(R.id.playbackSpeed).isEnabled = false
        findViewById<Button>(R.id.quality).visibility = View.GONE
        findViewById<SeekBar>(R.id.seekbar).also {
            it.isEnabled = false
            it.secondaryProgress = 0
            it.progress = 0
        }
        findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
        // The speed goes back to 1 for each new episode, and onPrepared shows it through
        // updatePlaybackSpeedText.
        findViewById<VideoView>(R.id.videoView).setPlaybackSpeed(1f)
        pauseVideoOnUi()
        currentEpisode = anime.episodes[episodeIndex]
        qualityIndex = 0
        if (!anime.singleAnime) {
            findViewById<Toolbar>(R.id.toolbar)
                .subtitle = "${resources.getString(R.string.episode)} ${currentEpisode.title}"
        } else {
            findViewById<Toolbar>(R.id.toolbar).subtitle = ""
        }
        // The stored position is applied by onPrepared only when it falls in 1 until duration.
        resumePosition = animeDb.getPlayPosition(currentEpisode)
        // The request is kept so onEpisodeSelected, onNewIntent and onDestroy can dispose it.
        linkSubscription = Loader.loadLinks(
            this,
            anime,
            episodeIndex,
            this,
        )
    }

    /**
     * A disabled button is also dimmed to half alpha so its state is visible.
     */
    private fun updateNextButton() {
        val hasNext = hasNextEpisode()
        findViewById<ImageButton>(R.id.next).isEnabled = hasNext
        findViewById<ImageButton>(R.id.next).alpha = if (hasNext) 1f else .5f
    }

    private fun updatePreviousButton() {
        // Single anime never have a previous episode, and neither does index 0.
        val hasPrevious = episodeIndex > 0 && !anime.singleAnime
        findViewById<ImageButton>(R.id.previous).isEnabled = hasPrevious
        findViewById<ImageButton>(R.id.previous).alpha = if (hasPrevious) 1f else .5f
    }

    /**
     * The user agent falls back to UserAgents when the link has none. The next three arguments are
     * connect and read timeouts of 8000 ms each and permission for cross-protocol redirects. Each
     * header is added only when the link gives a non-empty value.
     */
    private fun buildMediaSource(playLinkAnime: LinkPlay): MediaSource {
        val factory = DefaultHttpDataSourceFactory(
            playLinkAnime.userAgent.ifEmpty { UserAgents.getUserAgent() },
            null,
            8000,
            8000,
            true,
        )
        if (playLinkAnime.referer.isNotEmpty()) {
            factory.defaultRequestProperties["Referer"] = playLinkAnime.referer
        }
        if (playLinkAnime.cookie.isNotEmpty()) {
            factory.defaultRequestProperties["Cookie"] = playLinkAnime.cookie
        }
        if (playLinkAnime.origin.isNotEmpty()) {
            factory.defaultRequestProperties["Origin"] = playLinkAnime.origin
        }
        if (playLinkAnime.range.isNotEmpty()) {
            factory.defaultRequestProperties["Range"] = playLinkAnime.range
        }
        // "m3u8" anywhere in the URL or type "hls" selects HLS, type "dash" selects DASH, and
        // anything else is played as a progressive file through the extractor source.
        return if (playLinkAnime.link.contains("m3u8") ||
            playLinkAnime.type == "hls"
        ) {
            HlsMediaSource.Factory(DataSource.Factory { factory.createDataSource() })
                .createMediaSource(Uri.parse(playLinkAnime.link))
        } else if (playLinkAnime.type == "dash") {
            DashMediaSource.Factory(DataSource.Factory { factory.createDataSource() })
                .createMediaSource(Uri.parse(playLinkAnime.link))
        } else {
            ExtractorMediaSource.Factory(DataSource.Factory { factory.createDataSource() })
                .createMediaSource(Uri.parse(playLinkAnime.link))
        }
    }

    /**
     * Since linkPlays is sorted ascending, the fallback moves to the next higher quality and stops
     * at the last link. With 3 links and qualityIndex 2 nothing happens. The position is kept only
     * when it is above 0, so a failure before playback keeps the position loaded from AnimeDb.
     */
    private fun skipToNextLink() {
        Logger.debug("AnimePlayer", "onPlayerError")
        if (qualityIndex < linkPlays.size - 1) {
            qualityIndex++
            val video = findViewById<VideoView>(R.id.videoView)
            if (video.getCurrentPosition() > 0) {
                resumePosition = video.getCurrentPosition()
            }
            startPlayback()
            Toast.makeText(this, R.string.play_other_source, Toast.LENGTH_SHORT).show()
        }
    }

    fun getHideDelayMs() = hideDelayMs

    /**
     * With 12 episodes, index 11 has no next episode. A single anime never has one.
     */
    private fun hasNextEpisode(): Boolean =
        episodeIndex < anime.episodes.size - 1 && !anime.singleAnime

    /**
     * The menu item is shown only when videoWidth is above 0. If building or entering with the
     * video's ratio throws, this retries with 16:9.
     */
    private fun enterPipMode() {
        if (!supportsPictureInPicture()) {
            return
        }
        findViewById<VideoView>(R.id.videoView) ?: return
        hideOverlays()
        try {
            pipParamsBuilder
                .setAspectRatio(Rational(videoWidth, videoHeight))
                .build()
            enterPictureInPictureMode(pipParamsBuilder.build())
        } catch (ex: Exception) {
            ex.printStackTrace()
            pipParamsBuilder
                .setAspectRatio(Rational(16, 9))
                .build()
            enterPictureInPictureMode(pipParamsBuilder.build())
        }
    }

    /**
     * This needs both an assigned episode and at least one link, so onDestroy shows the exit ad
     * only after links were loaded.
     */
    private fun hasPlayableLinks() =
        ::currentEpisode.isInitialized && linkPlays.isNotEmpty()

    /**
     * This is the complement of the hidden test in onTapToggleControls.
     */
    private fun isToolbarVisible() = findViewById<Toolbar>(R.id.toolbar).translationY >= 0f

    /**
     * The result is always RESULT_OK, whichever way the player is left.
     */
    override fun finish() {
        setResult(Activity.RESULT_OK)
        super.finish()
    }

    /**
     * Unlike applyImmersiveFlags, this leaves out SYSTEM_UI_FLAG_FULLSCREEN, so the status bar
     * stays until the first hide. FLAG_KEEP_SCREEN_ON keeps the display awake for as long as this
     * window is shown.
     */
    private fun setupWindowFlags() {
        systemUiFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

        window.decorView.systemUiVisibility = systemUiFlags
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun applyImmersiveFlags() {
        // immersive sticky fullscreen with hidden navigation bar
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }

    /**
     * The hide delay is 10 s normally and 15 s on TV.
     */
    private fun postDelayedHide() {
        delayHandler.sendEmptyMessageDelayed(1, getHideDelayMs())
    }

    /**
     * Buffer, prepare and completion events come back to this activity's overrides. The analytics
     * listener drives the spinner, the play icon, the progress loop and saves.
     */
    private fun setupVideoListeners() {
        val videoView = findViewById<VideoView>(R.id.videoView)
        videoView.setOnBufferUpdateListener(this)
        videoView.setOnPreparedListener(this)
        videoView.setOnCompletionListener(this)
        videoView.setAnalyticsListener(
            object : PlayerAnalyticsListener {
                override fun onVideoSizeChanged(
                    eventTime: AnalyticsListener.EventTime,
                    width: Int,
                    height: Int,
                    unappliedRotationDegrees: Int,
                    pixelWidthHeightRatio: Float,
                ) {
                    videoWidth = width
                    videoHeight = height
                    // The menu is rebuilt so onPrepareOptionsMenu can show the PiP item now that
                    // the width is known.
                    invalidateOptionsMenu()
                }

                override fun onPlayerStateChanged(
                    eventTime: AnalyticsListener.EventTime,
                    playWhenReady: Boolean,
                    playbackState: Int,
                ) {
                    if (playbackState == Player.STATE_BUFFERING) {
                        runOnUiThread {
                            findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
                        }
                    } else if (playbackState == Player.STATE_READY) {
                        runOnUiThread {
                            findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                        }
                        // Ready and playing starts the message 0 progress loop, and ready and
                        // paused stops it. Either way, progress is saved and listeners are
                        // notified on every READY change.
                        if (playWhenReady) {
                            runOnUiThread {
                                findViewById<ImageButton>(R.id.play).setImageResource(
                                    R.drawable.exomedia_ic_pause_white,
                                )
                            }
                            delayHandler.sendEmptyMessage(0)
                        } else {
                            runOnUiThread {
                                findViewById<ImageButton>(R.id.play).setImageResource(
                                    R.drawable.exomedia_ic_play_arrow_white,
                                )
                            }
                            delayHandler.removeMessages(0)
                        }
                        saveWatchProgress()
                        EventBus.getDefault().post(BusEvent.CHANGED_CURRENT_EPISODE)
                    }
                }

                override fun onPlayerError(
                    eventTime: AnalyticsListener.EventTime,
                    error: ExoPlaybackException,
                ) {
                    // Any playback error moves to the next link instead of showing a dialog.
                    skipToNextLink()
                }

                override fun onRenderedFirstFrame(
                    eventTime: AnalyticsListener.EventTime,
                    surface: Surface,
                ) {
                    findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                }
            },
        )
    }

    /**
     * This needs currentEpisode to be assigned, so it must run only after loadEpisodeLinks. The
     * recent entry is stored with a copy of anime, and the progress entry records the position and
     * duration in milliseconds.
     */
    private fun saveWatchProgress() {
        val db = AnimeDb.getInstance(this)
        val animeCopy = anime.copy()
        db.saveRecentEpisode(animeCopy, currentEpisode.id, true)
        val video = findViewById<VideoView>(R.id.videoView)
        db.saveProgress(
            anime,
            currentEpisode,
            video.getCurrentPosition(),
            video.getDuration(),
        )
        EventBus.getDefault().post(BusEvent.UPDATE_PROGRESS_PLAY_EPISODES)
    }

    private fun checkTvDevice() {
        // On TV the overlays stay up for 15 s after they are shown.
        isTvDevice = DeviceUtils.isTv(this)
        if (isTvDevice) {
            hideDelayMs = 15_000L
        }
    }

    /**
     * The touch listener returns true, so every touch is consumed here and passed to
     * gestureHandler. Lifting the finger also hides the swipe indicator.
     */
    private fun setupGestures() {
        val videoView = findViewById<VideoView>(R.id.videoView)
        gestureHandler = HandleGesturePlayer(this, videoView, this)
        videoView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                findViewById<TextView>(R.id.infoSwipe).visibility = View.GONE
            }
            gestureHandler.handleTouch(event)
            true
        }
    }

    private fun updatePlaybackSpeedText() {
        findViewById<SquareButton>(R.id.playbackSpeed).text =
            "${findViewById<VideoView>(R.id.videoView).getPlaybackSpeed()}X"
    }

    /**
     * In landscape, the navigation frame gets right padding equal to the navigation bar height
     * plus top padding for the status bar. In portrait, it gets only the top padding.
     */
    private fun applyOrientation() {
        val orientation = ScreenOrientationHelper.getOrientation(this)
        if (orientation == ScreenOrientationPlayer.LANDSCAPE) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            findViewById<FrameLayout>(R.id.navigation).setPadding(
                0,
                DeviceUtils.getStatusBarHeight(this),
                DeviceUtils.getNavigationBarHeight(this),
                0,
            )
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            findViewById<FrameLayout>(R.id.navigation).setPadding(0, DeviceUtils.getStatusBarHeight(this), 0, 0)
        }
        findViewById<ImageButton>(R.id.screenOrientation).setImageResource(
            if (orientation == ScreenOrientationPlayer.LANDSCAPE) R.drawable.ic_landscape else R.drawable.ic_portrait,
        )
    }

    override fun onBackPressed() {
        // The drawer closes first. Next, a confirmation is shown when isPlaying() is true, and otherwise
        // default back handling runs.
        val drawer = findViewById<DrawerLayout>(R.id.drawer)
        if (drawer.isDrawerOpen(Gravity.END)) {
            drawer.closeDrawer(Gravity.END)
        } else if (findViewById<VideoView>(R.id.videoView).isPlaying()) {
            showExitConfirm()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Progress is saved before moving on, so the finished episode keeps its end position. The next
     * episode starts through the same path as a manual next press.
     */
    override fun onCompletion() {
        Logger.debug("AnimePlayer", "onCompletion")
        saveWatchProgress()
        if (hasNextEpisode()) {
            onNext(findViewById<ImageButton>(R.id.next))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_player, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The listener is set to null first, so closing this exit ad does not call the
     * loadEpisodeLinks that startPlayWithAds' listener would run. The link request, the player and
     * the banner are then released, and the session and loaded URLs are cleared.
     */
    override fun onDestroy() {
        if (AppConfig.isPlayerExitAdEnabled() && Preferences.isAdsAllowed() && Preferences.isAdsEnabled() &&
            hasPlayableLinks() && !Preferences.isPremium()
        ) {
            RewardedAdsHelper.getInstance(this).setListener(null)
            RewardedAdsHelper.getInstance(this).showAd()
        }
        linkSubscription.dispose()
        findViewById<VideoView>(R.id.videoView).release()
        findViewById<XyzBanner>(R.id.banner).destroy()
        Preferences.resetSession()
        Loader.clearLoadedUrls()
        super.onDestroy()
    }

    /**
     * On TV, a key press while the controls are hidden only shows them and is consumed. Later
     * presses go to default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (isTvDevice && !isToolbarVisible()) {
            toggleControls()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyMultiple(keyCode: Int, repeatCount: Int, event: KeyEvent?): Boolean {
        return super.onKeyMultiple(keyCode, repeatCount, event)
    }

    /**
     * The same anime at the same index is ignored. Otherwise the intent must carry both extras,
     * because the !! calls throw without them. The state is reset like an episode change, and the
     * drawer is rebuilt for the new anime.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val newAnime = intent?.getParcelableExtra<Anime>("anime")
        val newPosition = intent?.getIntExtra("position_episode", 0)
        if (newAnime?.id == anime.id) {
            if (newPosition == episodeIndex) {
                return
            }
        }
        pauseVideoOnUi()
        Preferences.resetSession()
        anime = newAnime!!
        episodeIndex = newPosition!!
        linkPlays.clear()
        linkState.reset()
        // As in onEpisodeSelected, the previous anime's request is disposed and its links dropped.
        linkSubscription.dispose()
        Loader.clearLoadedUrls()
        updateNextButton()
        updatePreviousButton()
        setupDrawer()
        startPlayWithCheckRecent()
    }

    /**
     * The view argument is unused. hasNextEpisode and the next button's enabled state guard the
     * index.
     */
    fun onNext(view: View) {
        onEpisodeSelected(episodeIndex + 1)
    }

    /**
     * Progress is saved before entering picture-in-picture. Every item is still passed on to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.action_episode_list -> findViewById<DrawerLayout>(R.id.drawer).openDrawer(Gravity.END)
            R.id.action_pip -> {
                saveWatchProgress()
                enterPipMode()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        Logger.debug("AnimePlayer", "onPause")
        super.onPause()
    }

    /**
     * Leaving picture-in-picture shows the controls again and schedules their hide with
     * hideDelayMs.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        if (isInPictureInPictureMode) {
            hideOverlays()
        } else {
            showOverlays()
            delayHandler.sendEmptyMessageDelayed(1, hideDelayMs)
        }
    }

    /**
     * The PiP item needs a known video width and device support. The episode list is hidden for a
     * single anime.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        menu?.findItem(R.id.action_pip)?.isVisible = videoWidth > 0 && supportsPictureInPicture()
        menu?.findItem(R.id.action_episode_list)?.isVisible = !anime.singleAnime
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onPrepared() {
        findViewById<ImageButton>(R.id.play).isEnabled = true
        findViewById<ImageButton>(R.id.foward10).isEnabled = true
        findViewById<ImageButton>(R.id.rewind10).isEnabled = true
        findViewById<SeekBar>(R.id.seekbar).isEnabled = true
        findViewById<SquareButton>(R.id.playbackSpeed).isEnabled = true
        val video = findViewById<VideoView>(R.id.videoView)
        duration = video.getDuration()
        findViewById<TextView>(R.id.total).setText(TimeFormatter.format(duration))
        hideOverlays()
        applyImmersiveFlags()
        updatePlaybackSpeedText()
        // 0 means nothing stored, and a position equal to duration is already at the end. Both
        // start from the beginning, while 90_000 of 1_200_000 seeks there.
        if (resumePosition in 1 until duration) {
            video.seekTo(resumePosition)
        }
    }

    /**
     * Like onNext, this relies on the previous button's enabled state rather than checking the
     * index here.
     */
    fun onPrevious(view: View) {
        onEpisodeSelected(episodeIndex - 1)
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * The restart runs before super.onStart. If start() throws, the next link is tried.
     */
    override fun onStart() {
        if (resumeOnStart) {
            resumeOnStart = false
            try {
                findViewById<VideoView>(R.id.videoView).start()
            } catch (ex: Exception) {
                ex.printStackTrace()
                skipToNextLink()
            }
        }
        super.onStart()
    }

    /**
     * Playback paused here is marked with resumeOnStart so that onStart resumes it when the
     * activity is visible again.
     */
    override fun onStop() {
        Logger.debug("AnimePlayer", "onStop")
        if (findViewById<VideoView>(R.id.videoView).isPlaying()) {
            // When isPlaying() is true, the flag makes onStart call start() again.
            resumeOnStart = true
            pauseVideoOnUi()
        }
        super.onStop()
    }

    /**
     * A WeakReference is held because delayed messages can outlive the activity; after it is
     * collected, messages are ignored. The no-argument Handler binds to the looper of the thread
     * that creates it, which is onCreate's main thread.
     */
    class PlayerHandler(private val activityRef: WeakReference<AnimePlayer>) : Handler() {
        override fun handleMessage(message: Message) {
            when (message.what) {
                0 -> {
                    if (activityRef.get() != null) {
                        activityRef.get()!!.updateProgressUi()
                    }
                }

                1 -> {
                    if (activityRef.get() != null) {
                        activityRef.get()!!.applyImmersiveFlags()
                        activityRef.get()!!.hideOverlays()
                    }
                }
            }
        }
    }
}
