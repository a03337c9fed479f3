/*
 * Wraps one SharedPreferences file in a process-wide object; every accessor reads the lateinit
 * prefs, so any call before init throws UninitializedPropertyAccessException. Writes go through
 * apply, which updates the in-memory values at once and saves to disk in the background. The
 * player's ad time is the exception: a plain field, lost when the process ends.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import xyz.pridatra.esp.anime.downloadmanager.wrapper.DownloadProvider

/**
 * The app's stored settings. BaseActivity calls init before any screen reads them.
 */
object Preferences {
    lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        // packageName plus "_preferences" is the name androidx PreferenceManager uses for default
        // preferences, so values written through it land in this same file.
        prefs = context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
    }

    fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    fun getString(key: String): String = prefs.getString(key, "")!!

    /**
     * The one premium value. Billing writes it as isSubscribed, the premium screen with setPremium.
     */
    fun isPremium(): Boolean = prefs.getBoolean("premium", false)

    fun setPremium(premium: Boolean) = prefs.edit().putBoolean("premium", premium).apply()

    var isSubscribed: Boolean
        get() = isPremium()
        set(value) {
            setPremium(value)
        }

    // Read only: nothing in the app stores these.
    fun isRegistered(): Boolean = prefs.getBoolean("registered", false)
    fun isVerified(): Boolean = prefs.getBoolean("verified", false)
    fun isLoggedIn(): Boolean = prefs.getBoolean("logged_in", false)
    fun isBlocked(): Boolean = prefs.getBoolean("blocked", false)
    fun getPurchasedSku(): String = getString("purchased_sku")
    fun isPostponeEnabled(): Boolean = prefs.getBoolean("postpone_enabled", false)
    fun isAdsAllowed(): Boolean = prefs.getBoolean("ads_allowed", true)
    fun isAdsEnabled(): Boolean = prefs.getBoolean("ads_enabled", true)
    fun isRewardedAllowed(): Boolean = prefs.getBoolean("rewarded_allowed", true)
    fun isParallelSourcesAvailable(): Boolean = prefs.getBoolean("parallel_sources_available", true)
    fun isParallelSourcesEnabled(): Boolean = prefs.getBoolean("parallel_sources_enabled", true)
    fun setParallelSourcesEnabled(enabled: Boolean) = prefs.edit().putBoolean("parallel_sources_enabled", enabled).apply()

    fun setUserVisible(visible: Boolean) = prefs.edit().putBoolean("user_visible", visible).apply()

    /**
     * setLaunchCount overwrites; incrementing means reading with getLaunchCount and writing the
     * sum back.
     */
    fun getLaunchCount(): Int = prefs.getInt("launch_count", 0)
    fun setLaunchCount(count: Int) = prefs.edit().putInt("launch_count", count).apply()

    /**
     * 0 when no interstitial was ever recorded, so a gap measured from it spans the whole epoch.
     */
    fun getLastInterstitialTime(): Long = prefs.getLong("last_interstitial_time", 0L)
    fun markInterstitialShown() = prefs.edit().putLong("last_interstitial_time", System.currentTimeMillis()).apply()

    /**
     * A missing key reads as DEFAULT; a stored name that matches no DownloadProvider constant
     * makes valueOf throw IllegalArgumentException.
     */
    var downloadProvider: DownloadProvider
        get() = DownloadProvider.valueOf(prefs.getString("download_provider", DownloadProvider.DEFAULT.name)!!)
        set(value) {
            prefs.edit().putString("download_provider", value.name).apply()
        }

    /**
     * The player's ad time lasts for the session only: resetSession clears it, so the first
     * episode of a new session counts as long past the last ad.
     */
    private var lastAdShownTime = 0L

    fun resetSession() {
        lastAdShownTime = 0L
    }

    fun saveLastAdShownTime() {
        lastAdShownTime = System.currentTimeMillis()
    }

    /**
     * With lastAdShownTime at 0 this equals currentTimeMillis itself, the milliseconds since the
     * epoch.
     */
    fun getTimeSinceLastAd(): Long = System.currentTimeMillis() - lastAdShownTime
}
