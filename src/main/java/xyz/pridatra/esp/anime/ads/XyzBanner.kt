/*
 * A container that hides itself. The setters store the ad unit, size and offer, and loadAd builds
 * one network wrapper from them and lets it fill this layout. The wrapper's callbacks then show or
 * hide the container. The setters must run before loadAd, because a banner already built does not
 * see later changes.
 */
package xyz.pridatra.esp.anime.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import xyz.pridatra.esp.anime.R
import xyz.pridatra.esp.anime.ads.facebookwrapper.FacebookBannerWrapper
import xyz.pridatra.esp.anime.ads.ironsource.IronsourceBannerWrapper
import xyz.pridatra.esp.anime.ads.max.MaxBannerWrapper
import xyz.pridatra.esp.anime.utils.AppConfig
import xyz.pridatra.esp.anime.view.UpgradeVipActivity

/**
 * Holds the banner of the network the app's config names ("max", "ironsource", else Facebook).
 * It stays hidden until the network reports an ad; with an offer set, a "remove ads" button then
 * sits at its top right and opens the upgrade screen.
 */
class XyzBanner @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RelativeLayout(context, attrs), BannerWrapper.Listener {

    private var adUnitId = ""
    private var size = BannerWrapper.BannerSize.SMALL
    private var offerRemoveAds: OfferRemoveAds? = null
    private var banner: BannerWrapper? = null

    init {
        // GONE so that the empty container takes no space before an ad arrives.
        visibility = View.GONE
    }

    fun setAdUnitId(adUnitId: String) {
        this.adUnitId = adUnitId
    }

    fun setSize(size: BannerWrapper.BannerSize) {
        this.size = size
    }

    fun setOfferRemoveAds(offerRemoveAds: OfferRemoveAds) {
        this.offerRemoveAds = offerRemoveAds
    }

    fun loadAd() {
        // Drops any previous banner first, so repeated loads never keep two alive.
        destroy()
        // Any other value, the empty string included, selects the default network's wrapper.
        banner = when (AppConfig.getString("ad_network")) {
            "max" -> MaxBannerWrapper(context, this, adUnitId, size)
            "ironsource" -> IronsourceBannerWrapper(context, this, adUnitId, size)
            else -> FacebookBannerWrapper(context, this, adUnitId, size)
        }.also { it.show(this) }
    }

    fun destroy() {
        // Leaves the visibility and any offer button as they are.
        banner?.destroy()
        banner = null
    }

    override fun onBannerLoaded() = showAd()

    override fun onBannerDisplayed() = showAd()

    private fun showAd() {
        // Both the loaded and the displayed callback land here, possibly more than once, so the id
        // check keeps a single button; with no offer set, no button is added.
        if (offerRemoveAds == OfferRemoveAds.SMALL_BANNER && findViewById<View>(R.id.remove_ads) == null) {
            val offer = TextView(context).apply {
                id = R.id.remove_ads
                setText(R.string.remove_ads)
                setOnClickListener { UpgradeVipActivity.launch(context) }
            }
            // Added after the banner view, so it is drawn above the banner in the top end corner.
            addView(offer, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                addRule(ALIGN_PARENT_TOP)
                addRule(ALIGN_PARENT_END)
            })
        }
        visibility = View.VISIBLE
    }

    override fun onBannerClick() {}

    override fun onBannerLoadFailed() {
        // A failure hides the whole container, along with any offer button already added.
        visibility = View.GONE
    }
}
