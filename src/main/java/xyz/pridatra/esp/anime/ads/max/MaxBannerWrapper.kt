/*
 * Adapts an AppLovin MAX banner view to BannerWrapper. The view is created lazily for the ad unit
 * with this object as its listener, placed into a parent by show, and destroyed before the base
 * cleanup. MAX callbacks are forwarded to the listener, with both load and display failures
 * reported as a load failure.
 */
package xyz.pridatra.esp.anime.ads.max

import Vr.Telemetry

import android.app.Activity
import android.content.Context
import android.widget.RelativeLayout

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView

import unnamed.Logger

import xyz.pridatra.esp.anime.ads.BannerWrapper

class MaxBannerWrapper(
	context: Context,
	private val listener: BannerWrapper.Listener,
	private val adUnitId: String,
	adSize: BannerWrapper.BannerSize,
) : BannerWrapper(context, listener), MaxAdViewAdListener {

	/**
	 * Lazy, so the context must be an Activity by the time the view is first read.
	 */
	val banner: MaxAdView by lazy {
		MaxAdView(adUnitId, context as Activity).apply {
			setListener(this@MaxBannerWrapper)
		}
	}

	override fun destroy() {
		// If show never ran, this first creates the view, then destroys it.
		banner.destroy()
		super.destroy()
	}

	/**
	 * Full parent width, content height, centred horizontally; the parent is cleared so only this
	 * banner remains.
	 */
	override fun show(parent: RelativeLayout) {
		banner.layoutParams = RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT
		).apply {
			addRule(RelativeLayout.CENTER_HORIZONTAL)
		}
		parent.apply {
			removeAllViews()
			addView(banner)
		}

		// An exception from creating the view or from the telemetry call is logged rather than
		// thrown out of show.
		try {
			banner
			Telemetry.onAdCall()
		} catch (e: Exception) {
			Logger.log(e)
		}
	}

	override fun onAdLoaded(ad: MaxAd) {
		listener.onBannerLoaded()
	}

	override fun onAdDisplayed(ad: MaxAd) {
		listener.onBannerDisplayed()
	}

	override fun onAdHidden(ad: MaxAd) {}

	override fun onAdClicked(ad: MaxAd) {
		listener.onBannerClick()
	}

	override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
		listener.onBannerLoadFailed()
	}

	/**
	 * Display failures reuse onBannerLoadFailed, so the listener sees them the same way as load
	 * failures.
	 */
	override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
		listener.onBannerLoadFailed()
	}

	override fun onAdExpanded(ad: MaxAd) {}

	override fun onAdCollapsed(ad: MaxAd) {}
}
