/*
 * Adapts an Audience Network InterstitialAd to the InterstitialWrapper contract: load registers
 * this object as the SDK listener, and each SDK callback maps onto a listener event. The ad object
 * is created lazily, so isReady, load and destroy all act on one instance.
 */
package xyz.pridatra.esp.anime.ads.facebookwrapper

import android.content.Context
import android.util.Log
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import tracker.AdTracker
import unnamed.InterstitialWrapper

class FacebookInterstitialWrapper(
    context: Context,
    listener: InterstitialWrapper.Listener,
    private val adUnitId: String
) : InterstitialWrapper(context, listener), InterstitialAdListener {

    private val interstitialAd by lazy {
        InterstitialAd(context, adUnitId)
    }

    override fun destroy() {
        interstitialAd.destroy()
    }

    override fun isReady(): Boolean {
        return interstitialAd.isAdLoaded
    }

    override fun load() {
        super.load()
        interstitialAd.buildLoadAdConfig().withAdListener(this).build()
        AdTracker.onAdLoadRequested()
    }

    /**
     * Only records a show request with the tracker, and only while isReady is true.
     */
    override fun showIfReady() {
        if (isReady()) {
            AdTracker.onAdShowRequested()
        }
    }

    override fun onAdClicked(ad: Ad?) {
        listener.onAdClicked()
    }

    override fun onInterstitialDisplayed(ad: Ad?) {
        listener.onAdShowed()
    }

    override fun onInterstitialDismissed(ad: Ad?) {
        listener.onAdClosed()
    }

    /**
     * A null error makes both template parts print as null.
     */
    override fun onError(ad: Ad?, error: AdError?) {
        Log.wtf("FacebookInterstitialWrapper $adUnitId", "${error?.errorMessage} ${error?.errorCode}")
        listener.onAdFailed()
    }

    override fun onAdLoaded(ad: Ad?) {
        listener.onAdLoaded()
    }

    /**
     * This callback and onInterstitialDisplayed both report onAdShowed.
     */
    override fun onLoggingImpression(ad: Ad?) {
        listener.onAdShowed()
    }
}
