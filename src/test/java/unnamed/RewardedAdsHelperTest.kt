/*
 * Robolectric tests of RewardedAdsHelper's gating of ad shows. Each test starts with freshly
 * initialised Preferences, no AdShowPrefs instance and a new helper. A local ad double counts its
 * shows in the shows field.
 */
package unnamed

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import xyz.pridatra.esp.anime.ads.XyzInterstitial

@RunWith(RobolectricTestRunner::class)
class RewardedAdsHelperTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var helper: RewardedAdsHelper
    private var shows = 0

    @Before
    fun setUp() {
        Preferences.init(context)
        // With the instance cleared, the next getInstance call builds a new AdShowPrefs.
        AdShowPrefs.instance = null
        helper = RewardedAdsHelper(context)
    }

    // An ad that is ready and, when shown, is seen and closed at once.
    private fun readyAd() {
        helper.rewardedAd = object : XyzInterstitial(context) {
            override fun isLoaded() = true
            override fun show() {
                shows++
                onAdShowed()
                // Reporting shown and closed inside show() makes the helper see a complete view
                // synchronously, so the test's callback has run before show returns.
                onAdClosed()
            }
        }.also { it.setListener(helper) }
    }

    @Test
    fun showAdIfAllowedShowsPastTheIntervalAndOtherwiseCallsBackAtOnce() {
        var done = 0
        // No ad has been set yet, so the callback runs at once and nothing is shown.
        helper.showAdIfAllowed(0L) { done++ }
        assertEquals(1, done)
        assertEquals(0, shows)

        readyAd()
        helper.showAdIfAllowed(3600000L) { done++ }
        assertEquals(1, shows)
        assertEquals(2, done)
        assertTrue(AdShowPrefs.getInstance(context).lastShownTime > 0)

        readyAd()
        // This call comes within an hour of the previous show, so the helper calls back without
        // showing even though an ad is ready.
        helper.showAdIfAllowed(3600000L) { done++ }
        assertEquals(1, shows)
        assertEquals(3, done)
    }

    @Test
    fun levelPlayAdWithNoVideoAvailableReportsAFailure() {
        var failed = 0
        helper.showLevelPlayAd(Robolectric.buildActivity(Activity::class.java).setup().get(), object : RewardedAdListener {
            override fun onRewarded() {}
            override fun onAdFailed() { failed++ }
        })
        assertEquals(1, failed)
    }
}
