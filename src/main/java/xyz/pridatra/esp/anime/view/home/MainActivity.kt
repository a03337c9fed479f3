/*
 * Runs the app's main screen, where a bottom bar switches among four root fragments held by a
 * FragNavController. The toolbar title, toolbar scroll behaviour and occasional rewarded ads
 * follow the selected tab. onCreate first inflates the layout and then sets up, in order: the
 * user, premium and search buttons with a billing query, the navigation, a launch interstitial, a
 * rating prompt, an in-app update check, job scheduling and, on newer Android, the notification
 * permission request. Whether the user avatar, search and feed tab are shown depends on the
 * Preferences registration, verification and premium flags and on AppConfig switches. The user UI
 * is recomputed on every resume and after a matching successful activity result. The launch count
 * and last-interstitial time kept in Preferences decide when the launch interstitial may appear.
 */
package xyz.pridatra.esp.anime.view.home

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.appbar.AppBarLayout
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.analytics.FirebaseAnalytics
import com.ncapdevi.fragnav.FragNavController
import com.ncapdevi.fragnav.FragNavTransactionOptions
import hotchemi.android.rate.AppRate
import kotlinx.android.synthetic.main.activity_main.*
import permissions.dispatcher.PermissionRequest
import unnamed.AdEligibility
import unnamed.BaseAd
import unnamed.BillingUtils
import unnamed.FeedFragment
import unnamed.HistoryFragment
import unnamed.MovieListFragment
import unnamed.NotificationPermission
import unnamed.Preferences
import unnamed.RewardedAdsHelper
import unnamed.ToolbarScrollable
import xyz.pridatra.esp.anime.R
import xyz.pridatra.esp.anime.ads.RewardOfferHideAdActivity
import xyz.pridatra.esp.anime.ads.XyzInterstitial
import xyz.pridatra.esp.anime.api.Loader
import xyz.pridatra.esp.anime.job.PushNewMovieJob
import xyz.pridatra.esp.anime.utils.AppConfig
import xyz.pridatra.esp.anime.view.BaseActivity
import xyz.pridatra.esp.anime.view.DonateActivity
import xyz.pridatra.esp.anime.view.SearchActivity

@Suppress("DEPRECATION")
class MainActivity : BaseActivity() {

    private val tag = MainActivity::class.java.simpleName
    /**
     * Position in the bar, not a tab id, of the tab to select first. It is read from the
     * "start_tab" intent extra in onCreate and defaults to 0.
     */
    private var startTab: Int = 0

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for request code 77 refreshes the user UI; any other request
        // code only reaches super.
        if (requestCode == 77 &&
            resultCode == Activity.RESULT_OK
        ) {
            refreshUserUi()
        }
    }

    override fun onBackPressed() {
        // From any tab but home, back goes to home and shows the shy bottom bar again. Only on
        // home does back fall through to the default behaviour.
        if (bottomBar.currentTabId != R.id.tab_home) {
            bottomBar.selectTabWithId(R.id.tab_home)
            bottomBar.shySettings.showBar()
        } else super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The rewarded-ad helper is prepared first, before any tab selection can ask it to show an
        // ad.
        RewardedAdsHelper.getInstance(this).preload()
        RewardedAdsHelper.getInstance(this).initIronSource(this)

        startTab = intent.getIntExtra("start_tab", 0)

        // Every setup step below looks up views, so the layout must be set before them.
        setContentView(R.layout.activity_main)
        refreshUserUi()
        setupPremiumButton()
        setupSearchButton()
        // Must run after startTab is read, because it selects that position at its end.
        setupBottomNavigation(savedInstanceState)
        // Runs once per onCreate, so each creation of this activity counts as one launch for the
        // interstitial counter.
        showInterstitialIfDue()

        showRatingPrompt()
        checkForUpdate()
        PushNewMovieJob.schedule(this, false)
        Loader.initWebViews(this)

        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older
        // versions skip the request.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            NotificationPermission.requestPostNotifications(this)
        }
    }

    override fun onResume() {
        super.onResume()
        // Recomputes the user UI on each return to this screen, so a change made in another
        // activity shows up here.
        refreshUserUi()
    }

    private fun checkForUpdate() {
        val appUpdateManager = AppUpdateManagerFactory.create(this)
        val appUpdateInfo = appUpdateManager.getAppUpdateInfo()
        // Starts the update flow only when an update is available and the IMMEDIATE type is
        // allowed; any exception while starting the flow is dropped and the app carries on.
        appUpdateInfo.addOnSuccessListener { info ->
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
            ) {
                try {
                    appUpdateManager.startUpdateFlowForResult(info, AppUpdateType.IMMEDIATE, this, 1000)
                } catch (e: Exception) {}
            }
        }
    }

    private fun refreshUserUi() {
        // Infix or binds tighter than &&, so this reads registered && verified && ((Play services
        // && premium enabled) or reward offer enabled). For example, registered, verified, no Play
        // services and reward offer on gives true. Unlike ||, or evaluates both sides.
        val visible = Preferences.isRegistered() && Preferences.isVerified() &&
            (isPlayServicesAvailable && AppConfig.isPremiumEnabled()) or AppConfig.isRewardOfferEnabled()
        // The result is stored in Preferences as well as applied to the user view.
        Preferences.setUserVisible(visible)
        findViewById<View>(R.id.user).visibility = if (visible) View.VISIBLE else View.GONE

        // Premium users get the avatar drawable, everyone else avatar_free.
        iconUser.setImageResource(
            if (Preferences.isPremium())
                R.drawable.avatar
            else
                R.drawable.avatar_free
        )
        // The target is chosen at click time: a purchased SKU containing "lifetime" wins, then the
        // reward offer, otherwise the premium screen. Each refresh replaces the previous listener.
        findViewById<View>(R.id.user).setOnClickListener {
            if (Preferences.getPurchasedSku().contains("lifetime")) {
                DonateActivity.start(this)
            } else if (AppConfig.isRewardOfferEnabled()) {
                startActivity(Intent(this, RewardOfferHideAdActivity::class.java))
            } else {
                startActivity(Intent(this, PremiumActivity::class.java))
            }
        }
    }

    private fun setupBottomNavigation(savedInstanceState: Bundle?) {
        // The order fixes the root indices used by switchTab below: 0 is FeedFragment, 1
        // MovieListFragment, 2 HistoryFragment and 3 SettingsFragment.
        val fragList = ArrayList<Fragment>()
        fragList.add(FeedFragment.create())
        fragList.add(MovieListFragment())
        fragList.add(HistoryFragment())
        fragList.add(SettingsFragment())

        // Passing savedInstanceState lets the controller restore its state after the activity is
        // recreated.
        val fragNavController = FragNavController.newBuilder(
            savedInstanceState, supportFragmentManager, R.id.content
        )
            .rootFragments(fragList)
            .build()

        val transactionOptions = FragNavTransactionOptions.newBuilder()
            .customAnimations(R.anim.slide_left_in, R.anim.slide_left_out)
            .build()

        // Tab ids map to root indices: tab_home to 0, tab_feed to 1, tab_history to 2 and
        // tab_settings to 3. Home and history let the toolbar scroll away and snap, while feed and
        // settings pass 0 so it stays put.
        bottomBar.setOnTabSelectListener { id ->
            when (id) {
                R.id.tab_history -> {
                    fragNavController.switchTab(2, transactionOptions)
                    titleTab.setText(R.string.title_history)
                    setToolbarScrollFlags(
                        AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
                    )
                }
                R.id.tab_home -> {
                    fragNavController.switchTab(0, transactionOptions)
                    titleTab.setText(R.string.title_home)
                    setToolbarScrollFlags(
                        AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
                    )
                    // On switching to home or feed, a rewarded ad is shown only for registered,
                    // verified, non-premium users with the tab ad switched on. Its completion
                    // callback does nothing.
                    if (AppConfig.isTabAdEnabled() && Preferences.isRegistered() &&
                        Preferences.isVerified() && !Preferences.isPremium()
                    ) {
                        RewardedAdsHelper.getInstance(this).showAd(AppConfig.getTabAdUnitId()) {}
                    }
                }
                R.id.tab_feed -> {
                    fragNavController.switchTab(1, transactionOptions)
                    titleTab.setText(R.string.title_feed)
                    setToolbarScrollFlags(0)
                    if (AppConfig.isTabAdEnabled() && Preferences.isRegistered() &&
                        Preferences.isVerified() && !Preferences.isPremium()
                    ) {
                        RewardedAdsHelper.getInstance(this).showAd(AppConfig.getTabAdUnitId()) {}
                    }
                }
                R.id.tab_settings -> {
                    fragNavController.switchTab(3, transactionOptions)
                    titleTab.setText(R.string.title_settings)
                    setToolbarScrollFlags(0)
                }
            }
        }

        // verticalOffset runs from 0 when expanded to -totalScrollRange when fully collapsed. With
        // a range of 168, an offset of -168 passes false and -100 passes true.
        appBarLayout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBar, verticalOffset ->
            val height = appBar.totalScrollRange
            val fragment = fragNavController.getCurrentFrag()
            if (fragment is ToolbarScrollable) {
                // Tells the fragment whether the toolbar is still at least partly shown
                fragment.onToolbarVisibilityChanged(-height != verticalOffset)
            }
        })

        // The select listener is registered above, before this initial selection is made.
        bottomBar.selectTabAtPosition(startTab)
        // The feed tab is hidden, after the start tab is chosen, unless the user is both
        // registered and verified.
        if (!Preferences.isRegistered() || !Preferences.isVerified()) {
            bottomBar.getTabWithId(R.id.tab_feed).setVisibility(View.GONE)
        }
    }

    private fun setupPremiumButton() {
        // The billing query starts here. The button itself always opens PremiumActivity, unlike
        // the user avatar, whose target depends on the purchase and offer state.
        setupBilling()
        findViewById<View>(R.id.premiumButton).setOnClickListener {
            startActivity(Intent(this, PremiumActivity::class.java))
        }
    }

    private fun showRatingPrompt() {
        // The prompt needs no install-day wait and at least 3 launches, and after Later it returns
        // once the remind interval of 2 has passed.
        AppRate.with(this)
            .setInstallDays(0)
            .setLaunchTimes(3)
            .setRemindInterval(2)
            .setShowLaterButton(true)
            .setShowNeverButton(true)
            .setDebug(false)
            .setOnClickButtonListener { which ->
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // The positive button opens this app's store listing built from packageName,
                    // in a new task, and logs a "Rate" analytics event.
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                    FirebaseAnalytics.getInstance(this).logEvent("Rate", Bundle.EMPTY)
                }
            }
            .monitor()
        // monitor above records the launch for these conditions, so it has to run before this
        // check.
        AppRate.showRateDialogIfMeetsConditions(this)
    }

    private fun setupBilling() {
        // Only the monthly and yearly subscription SKUs are queried.
        val skuList = ArrayList<String>()
        skuList.add("xyz.pridatra.esp.anime.sub.month")
        skuList.add("xyz.pridatra.esp.anime.sub.year")

        // The purchase-update listener is empty, so only the query after setup acts on purchases.
        val billingClient = BillingClient
            .newBuilder(this)
            .enablePendingPurchases()
            .setListener { _, _ -> }
            .build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Purchases are queried only when setup reports OK; any other response code skips
                // the query.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    BillingUtils.queryPurchasesForSkus(this@MainActivity, billingClient, skuList, false)
                }
            }

            override fun onBillingServiceDisconnected() {}
        })
    }

    private fun setupSearchButton() {
        // Search uses the same registered-and-verified gate as the feed tab.
        search.visibility = if (Preferences.isRegistered() && Preferences.isVerified()) View.VISIBLE else View.GONE
        search.setOnClickListener { startActivity(Intent(this, SearchActivity::class.java)) }
    }

    fun setToolbarScrollFlags(flags: Int) {
        // The app bar is expanded, with animation, before the flags change, so a toolbar left
        // collapsed by the previous tab is shown again. Flags of 0 keep it fixed.
        appBarLayout.setExpanded(true, true)
        val toolbarParams = toolbar.layoutParams as AppBarLayout.LayoutParams
        toolbarParams.scrollFlags = flags
    }

    private val isPlayServicesAvailable: Boolean
        get() {
            val resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)
            // Any status other than SUCCESS counts as unavailable.
            return resultCode == ConnectionResult.SUCCESS
        }

    fun processRequest(request: PermissionRequest) {
        // Continues the pending permission request at once, without showing the user a rationale.
        request.proceed()
    }

    // Nothing else to do once the notification permission is granted
    fun onPostNotificationsGranted() {}

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the result to NotificationPermission after super has run.
        NotificationPermission.onRequestPermissionsResult(this, requestCode, grantResults)
    }

    private fun showInterstitialIfDue() {
        // launches is the count before this launch; it is stored plus one at the end whether or
        // not an ad is eligible. With a threshold of 3, stored counts 0 to 3 show nothing, and the
        // first call that reads 4 can be eligible.
        val launches = Preferences.getLaunchCount()
        // More than an hour (3,600,000 ms) must have passed since the last recorded interstitial.
        val timeOk = System.currentTimeMillis() - Preferences.getLastInterstitialTime() > 3600000L

        val eligible = AppConfig.isLaunchInterstitialEnabled() &&
            timeOk &&
            launches > AppConfig.getInterstitialLaunchThreshold() &&
            !Preferences.isPremium() &&
            Preferences.isRegistered() &&
            Preferences.isVerified()

        if (eligible) {
            val interstitial = XyzInterstitial(this)
            interstitial.setAdUnitId(AppConfig.getInterstitialAdUnitId())
            interstitial.setAdListener(object : BaseAd.InterstitialListener {
                override fun onAdFailed() {}
                override fun onAdLoaded() {
                    // The ad is shown only if AdEligibility still allows it when loading finishes.
                    interstitial
                        .takeIf { AdEligibility.isEligible(this@MainActivity) }
                        ?.show()
                    Preferences.markInterstitialShown()
                }
                override fun onAdShowed() {}
                override fun onAdRewarded() {}
                override fun onAdClicked() {}
                override fun onAdClosed() {}
            })
            // Loading is asynchronous: showing happens in onAdLoaded, and a failed load does
            // nothing.
            interstitial.load()
        }

        Preferences.setLaunchCount(launches + 1)
    }

    companion object
}
