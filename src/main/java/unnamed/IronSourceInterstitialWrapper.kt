/*
 * Connects IronSource interstitial callbacks to an InterstitialWrapper.Listener and logs ad
 * impressions to Firebase Analytics. load registers this object as the interstitial listener and
 * calls AdHook.onAdCall. Only when IronSource reports an interstitial ready does showIfReady
 * register for impression data and call AdHook.onAdCall. Ready, load-failed, opened, closed and
 * clicked events go to the listener, and closing also removes the impression listener.
 */
package unnamed

import adhook.AdHook

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.InterstitialListener

/**
 * Wrapper class for interacting with Ironsource interstitial ads.
 */
class IronSourceInterstitialWrapper(
    context: Context,
    listener: InterstitialWrapper.Listener,
    private val adUnitId: String,
) : InterstitialWrapper(context, listener),
    InterstitialListener,
    ImpressionDataListener {

  /**
   * @return boolean
   *   True if the interstitial ad is loaded and ready to be shown. False otherwise.
   */
  override fun isReady(): Boolean = IronSource.isInterstitialReady()

  override fun load() {
    super.load()
    IronSource.setInterstitialListener(this)
    AdHook.onAdCall()
  }

  override fun showIfReady() {
    if (isReady()) {
      IronSource.addImpressionDataListener(this)
      AdHook.onAdCall()
    }
  }

  /**
   * Only the interstitial listener is removed here; the impression listener is removed on close.
   */
  override fun destroy() = IronSource.removeInterstitialListener()

  override fun onInterstitialAdReady() {
    Logger.log("IronsourceInterstitialWrapper", "onInterstitialAdReady")
    listener.onAdLoaded()
  }

  override fun onInterstitialAdLoadFailed(ironSourceError: IronSourceError?) {
    Logger.log("IronsourceInterstitialWrapper", "onInterstitialAdLoadFailed")
    listener.onAdFailed()
  }

  override fun onInterstitialAdOpened() {
    listener.onAdShowed()
  }

  override fun onInterstitialAdClosed() {
    IronSource.removeImpressionDataListener(this)
    listener.onAdClosed()
  }

  /**
   * Show success and show failure are not passed on to the listener.
   */
  override fun onInterstitialAdShowSucceeded() {

  }

  override fun onInterstitialAdShowFailed(ironSourceError: IronSourceError?) {

  }

  override fun onInterstitialAdClicked() {
    listener.onAdClicked()
  }

  override fun onImpressionSuccess(impressionData: ImpressionData?) {
    // Builds the ad_impression event; null impression data stores null for source, unit name and
    // format and omits value, while platform and currency are always set.
    FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.AD_IMPRESSION, Bundle().apply {
      putString("ad_platform", "ironSource")
      putString("ad_source", impressionData?.getAdNetwork())
      putString("ad_unit_name", impressionData?.getInstanceName())
      putString("ad_format", impressionData?.getAdUnit())
      putString("currency", "USD")
      impressionData?.getRevenue()?.let { putDouble("value", it) }
    })
  }
}
