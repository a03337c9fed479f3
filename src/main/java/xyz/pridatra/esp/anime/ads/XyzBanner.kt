package xyz.pridatra.esp.anime.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import xyz.pridatra.esp.anime.ads.facebookwrapper.FacebookBannerWrapper
import xyz.pridatra.esp.anime.ads.ironsource.IronsourceBannerWrapper
import xyz.pridatra.esp.anime.ads.max.MaxBannerWrapper
import xyz.pridatra.esp.anime.utils.AppConfig

/**
 * Holds the banner of the network the app's config names ("max", "ironsource", else Facebook).
 * It stays hidden until the network reports an ad.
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
        destroy()
        banner = when (AppConfig.getString("ad_network")) {
            "max" -> MaxBannerWrapper(context, this, adUnitId, size)
            "ironsource" -> IronsourceBannerWrapper(context, this, adUnitId, size)
            else -> FacebookBannerWrapper(context, this, adUnitId, size)
        }.also { it.show(this) }
    }

    fun destroy() {
        banner?.destroy()
        banner = null
    }

    override fun onBannerLoaded() {
        visibility = View.VISIBLE
    }

    override fun onBannerDisplayed() {
        visibility = View.VISIBLE
    }

    override fun onBannerClick() {}

    override fun onBannerLoadFailed() {
        visibility = View.GONE
    }
}
