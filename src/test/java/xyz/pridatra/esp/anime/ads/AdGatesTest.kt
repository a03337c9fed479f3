/*
 * Robolectric tests of the ad gates and wrappers: AdEligibility's conditions for the launch
 * interstitial, XyzBanner's visibility and remove-ads offer, and how the banner and native
 * wrappers handle loads. Each test builds a fresh Activity and initialises Preferences with it.
 */
package xyz.pridatra.esp.anime.ads

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.AdEligibility
import unnamed.NativeAdsListener
import unnamed.Preferences
import xyz.pridatra.esp.anime.R
import xyz.pridatra.esp.anime.ads.facebookwrapper.FacebookNativeAdsWrapper
import xyz.pridatra.esp.anime.ads.ironsource.IronsourceBannerWrapper
import xyz.pridatra.esp.anime.view.UpgradeVipActivity

@RunWith(RobolectricTestRunner::class)
class AdGatesTest {
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        Preferences.init(activity)
    }

    /**
     * commit writes synchronously, unlike apply, so the next eligibility check already sees the
     * value.
     */
    private fun set(key: String, value: Boolean) = Preferences.prefs.edit().putBoolean(key, value).commit()

    @Test
    fun launchInterstitialNeedsLaunchesAnHourAndARegisteredVerifiedFreeUser() {
        set("registered", true)
        set("verified", true)
        Preferences.setLaunchCount(3)
        // Registered, verified, three launches, no interstitial shown yet and not premium:
        // eligible.
        assertTrue(AdEligibility.isEligible(activity))

        Preferences.setLaunchCount(2)
        // Two launches is below the required count.
        assertFalse(AdEligibility.isEligible(activity))
        Preferences.setLaunchCount(3)

        Preferences.markInterstitialShown()
        // An interstitial shown just now closes the gate.
        assertFalse(AdEligibility.isEligible(activity))
        Preferences.prefs.edit().putLong("last_interstitial_time", System.currentTimeMillis() - 3600001L).commit()
        // Backdating the last show to one millisecond past an hour opens the gate again.
        assertTrue(AdEligibility.isEligible(activity))

        Preferences.setPremium(true)
        // Premium closes the gate even when every other condition holds.
        assertFalse(AdEligibility.isEligible(activity))
        Preferences.setPremium(false)

        set("registered", false)
        assertFalse(AdEligibility.isEligible(activity))
        set("registered", true)
        set("verified", false)
        // Registered and verified are each required on their own.
        assertFalse(AdEligibility.isEligible(activity))
    }

    @Test
    fun bannerShowsOnlyOnceItsNetworkHasAnAdAndThenOffersToRemoveAds() {
        val banner = XyzBanner(activity)
        banner.setOfferRemoveAds(OfferRemoveAds.SMALL_BANNER)
        banner.loadAd()
        // loadAd keeps the banner GONE until its network reports a loaded ad.
        assertEquals(View.GONE, banner.visibility)
        banner.onBannerLoaded()
        banner.onBannerDisplayed()
        assertEquals(View.VISIBLE, banner.visibility)
        // Once displayed, the banner holds two children, one of them the remove_ads view.
        assertEquals(2, banner.childCount)
        banner.findViewById<View>(R.id.remove_ads).performClick()
        // The click starts UpgradeVipActivity, which forwards to the premium screen.
        assertEquals(UpgradeVipActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun networkAdsReportALoadAsLoadedAndTakeEveryLaterLoad() {
        val events = mutableListOf<String>()
        val listener = object : BannerWrapper.Listener {
            override fun onBannerLoaded() { events += "loaded" }
            override fun onBannerDisplayed() { events += "displayed" }
            override fun onBannerClick() {}
            override fun onBannerLoadFailed() {}
        }
        IronsourceBannerWrapper(activity, listener, "unit", BannerWrapper.BannerSize.SMALL).onBannerAdLoaded()
        // A load from the banner wrapper reaches the listener as onBannerLoaded only, with no
        // displayed event.
        assertEquals(listOf("loaded"), events)

        val native = FacebookNativeAdsWrapper(activity, "unit", object : NativeAdsListener {
            override fun onAdLoaded() {}
            override fun onAdFailed() {}
            override fun onAdClicked() {}
            override fun onImpression() {}
        })
        native.populateViews()
        // Populating twice still leaves one child, so a later populate replaces the earlier views
        // instead of adding to them.
        native.populateViews()
        assertEquals(1, native.childCount)
        // The populated ad layout holds seven views.
        assertEquals(7, (native.getChildAt(0) as ViewGroup).childCount)
    }
}
