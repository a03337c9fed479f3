/*
 * Wraps an Audience Network AdView behind the BannerWrapper contract and forwards its SDK
 * callbacks to the listener as click, load, failure and display events. The AdView is created
 * lazily on first access, so show and destroy share one instance; show places it in a parent
 * layout and attaches this object as the SDK listener.
 */
package xyz.pridatra.esp.anime.ads.facebookwrapper

import android.content.Context
import android.widget.RelativeLayout
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import tracker.AdTracker
import unnamed.Logger
import xyz.pridatra.esp.anime.ads.BannerWrapper

class FacebookBannerWrapper(
    context: Context,
    private val listener: BannerWrapper.Listener,
    private val adUnitId: String,
    @Suppress("UNUSED_PARAMETER") adSize: BannerWrapper.BannerSize
) : BannerWrapper(context, listener), AdListener {

    /**
     * Always sized BANNER_HEIGHT_50; the adSize constructor argument is not read.
     */
    private val banner by lazy {
        AdView(context, adUnitId, AdSize.BANNER_HEIGHT_50)
    }

    override fun destroy() {
        // If show never ran, this access first creates the AdView only to destroy it.
        banner.destroy()
        super.destroy()
    }

    override fun show(parent: RelativeLayout) {
        val params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        params.addRule(RelativeLayout.CENTER_HORIZONTAL)
        banner.layoutParams = params

        // Any views already in the parent are dropped, so the banner becomes its only child.
        parent.removeAllViews()
        parent.addView(banner)
        // Exceptions from the builder are logged and not rethrown; when one occurs, the load
        // request is not tracked.
        try {
            banner.buildLoadAdConfig().withAdListener(this).build()
            AdTracker.onAdLoadRequested()
        } catch (e: Exception) {
            Logger.log(e)
        }
    }

    override fun onAdClicked(ad: Ad?) {
        listener.onBannerClick()
    }

    override fun onAdLoaded(ad: Ad?) {
        listener.onBannerLoaded()
    }

    override fun onError(ad: Ad?, error: AdError?) {
        listener.onBannerLoadFailed()
    }

    override fun onLoggingImpression(ad: Ad?) {
        listener.onBannerDisplayed()
    }
}
