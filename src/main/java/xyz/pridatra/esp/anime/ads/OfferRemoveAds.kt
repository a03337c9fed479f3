/*
 * Read by XyzBanner; when no value is set, no offer button appears.
 */
package xyz.pridatra.esp.anime.ads

/**
 * The remove-ads offer a banner carries with its ad: SMALL_BANNER is a small button on the banner.
 */
enum class OfferRemoveAds {
    SMALL_BANNER
}
