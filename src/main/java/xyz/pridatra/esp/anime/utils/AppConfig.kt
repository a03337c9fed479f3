/*
 * Reads every value from Preferences on each call, so a changed setting is seen at once without
 * caching. Callers go through the companion functions, which name each key and its fallback.
 */
package xyz.pridatra.esp.anime.utils

import unnamed.Preferences
import xyz.pridatra.esp.anime.api.AnimeSource

/**
 * Switches and values the app reads from its settings under a key. A key with no stored value
 * gives the default written here.
 */
class AppConfig {
    companion object {
        /**
         * A getter, not a stored field, so it reads Preferences.prefs on every access.
         */
        private val prefs get() = Preferences.prefs

        /**
         * The default is non-null, so a missing key returns the default and the !! holds.
         */
        fun getString(key: String, default: String = ""): String = prefs.getString(key, default)!!

        /**
         * Stored as lowercase source names separated by commas, e.g. "animeflv,jkanime".
         */
        private fun sources(key: String, default: String): List<AnimeSource> =
            getString(key, default).split(",").mapNotNull { name ->
                AnimeSource.values().find { it.name.lowercase() == name.trim() }
            }

        fun unsupportedSources(): List<AnimeSource> = sources("unsupported_sources", "")
        /**
         * The default yields a source only if an AnimeSource constant matches "animeonline".
         */
        fun webViewSources(): List<AnimeSource> = sources("webview_sources", "animeonline")

        /**
         * "[]" is the text of an empty list.
         */
        fun getDonatePacks(): String = getString("donate_packs", "[]")

        fun isPremiumEnabled(): Boolean = prefs.getBoolean("premium_enabled", true)
        fun isRewardOfferEnabled(): Boolean = prefs.getBoolean("reward_offer_enabled", false)
        fun isMainBackgroundEnabled(): Boolean = prefs.getBoolean("main_background_enabled", true)

        fun shouldShowAds(): Boolean = prefs.getBoolean("show_ads", true)
        fun isTabAdEnabled(): Boolean = prefs.getBoolean("tab_ad_enabled", true)
        fun isLaunchInterstitialEnabled(): Boolean = prefs.getBoolean("launch_interstitial_enabled", true)
        /**
         * Defaults to 2 when no value is stored.
         */
        fun getInterstitialLaunchThreshold(): Int = prefs.getInt("interstitial_launch_threshold", 2)
        fun isPlayerBannerEnabled(): Boolean = prefs.getBoolean("player_banner_enabled", true)
        fun isPlayerExitAdEnabled(): Boolean = prefs.getBoolean("player_exit_ad_enabled", true)
        fun isRewardedDownloadEnabled(): Boolean = prefs.getBoolean("rewarded_download_enabled", true)

        fun getTabAdUnitId(): String = getString("tab_ad_unit_id")
        fun getInterstitialAdUnitId(): String = getString("interstitial_ad_unit_id")
        fun getBannerAdUnitId(): String = getString("banner_ad_unit_id")
        fun getRewardedAdUnitId(): String = getString("rewarded_ad_unit_id")

        /**
         * Handed to RewardedAdsHelper.showAdIfAllowed as the least time in ms between two ads.
         */
        fun minAdIntervalMs(): Long = prefs.getLong("ad_unit_id", 300000L)
    }
}
