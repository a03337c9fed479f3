package xyz.pridatra.esp.anime.ads

/**
 * What a banner shows in its place when no ad fills it: SMALL_BANNER is a strip of the small
 * banner's height offering to remove ads.
 */
enum class OfferRemoveAds {
    SMALL_BANNER
}
