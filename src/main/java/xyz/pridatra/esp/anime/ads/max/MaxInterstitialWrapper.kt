/*
 * Puts an AppLovin MAX interstitial behind InterstitialWrapper. The ad object is created lazily
 * with this wrapper as its listener, and readiness is read straight from MAX. MAX callbacks are
 * translated into the listener's shown, closed, clicked, failed and loaded events.
 */
package xyz.pridatra.esp.anime.ads.max

import Vr.Telemetry

import android.app.Activity
import android.content.Context

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd

import unnamed.InterstitialWrapper

class MaxInterstitialWrapper(
	context: Context,
	listener: InterstitialWrapper.Listener,
	private val adUnitId: String,
) : InterstitialWrapper(context, listener), MaxAdListener {

	val interstitial: MaxInterstitialAd by lazy {
		MaxInterstitialAd(adUnitId, context as Activity).apply {
			setListener(this@MaxInterstitialWrapper)
		}
	}

	/**
	 * If the interstitial was never read, this creates it only to destroy it.
	 */
	override fun destroy() {
		interstitial.destroy()
	}

	override fun isReady(): Boolean {
		// Reading isReady also forces the lazy creation.
		return interstitial.isReady
	}

	override fun load() {
		// The base load runs before the instance is created.
		super.load()

		// Makes sure the interstitial instance is created
		interstitial
		Telemetry.onAdCall()
	}

	override fun showIfReady() {
		// When the ad isn't ready nothing happens and no listener callback fires.
		if (isReady()) {
			interstitial
			Telemetry.onAdCall()
		}
	}

	override fun onAdDisplayed(ad: MaxAd) {
		listener.onAdShowed()
	}

	override fun onAdHidden(ad: MaxAd) {
		listener.onAdClosed()
	}

	override fun onAdClicked(ad: MaxAd) {
		listener.onAdClicked()
	}

	override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
		listener.onAdFailed()
	}

	/**
	 * Load and display failures both map to onAdFailed.
	 */
	override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
		listener.onAdFailed()
	}

	override fun onAdLoaded(ad: MaxAd) {
		listener.onAdLoaded()
	}
}
