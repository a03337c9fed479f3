/*
 * Decides from activity state, app config, stored timestamps and account flags whether the launch
 * interstitial may show.
 */
package unnamed

import android.app.Activity
import xyz.pridatra.esp.anime.utils.AppConfig

/**
 * The launch interstitial's gate, checked again once the ad has loaded: the activity is still up,
 * the ad is enabled, an hour has passed since the last one, the app has been launched more than
 * the threshold, and the user is not premium but is registered and verified.
 */
object AdEligibility {
    /**
     * The checks short-circuit in order, so the activity and config checks run before any
     * preference read; a last interstitial 3000000 ms ago fails, since 3000000 is not above
     * 3600000.
     */
    fun isEligible(activity: Activity): Boolean =
        !activity.isFinishing &&
            AppConfig.isLaunchInterstitialEnabled() &&
            System.currentTimeMillis() - Preferences.getLastInterstitialTime() > 3600000L &&
            Preferences.getLaunchCount() > AppConfig.getInterstitialLaunchThreshold() &&
            !Preferences.isPremium() &&
            Preferences.isRegistered() &&
            Preferences.isVerified()
}
