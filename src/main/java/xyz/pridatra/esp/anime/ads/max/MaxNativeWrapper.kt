/*
 * A FrameLayout that hosts an AppLovin MAX native ad. loadAd creates the loader lazily. When an ad
 * arrives, its view is stored, any previous ad is destroyed, and render swaps the view into this
 * layout, applies the colours and notifies the listener. Colour setters store their value so later
 * renders reuse it, and they restyle any view already shown; load failures and clicks go straight
 * to the listener.
 */
package xyz.pridatra.esp.anime.ads.max

import Vr.Telemetry

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.widget.FrameLayout

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView

import unnamed.NativeAdsListener
import unnamed.NativeAdsView

class MaxNativeWrapper(
	context: Context,
	adUnitId: String,
	private val listener: NativeAdsListener,
) : FrameLayout(context), NativeAdsView {

	/**
	 * Both stay null until the loader's first load callback.
	 */
	private var nativeAdView: MaxNativeAdView? = null
	private var ad: MaxAd? = null
	private val nativeAdLoader: MaxNativeAdLoader by lazy {
		MaxNativeAdLoader(adUnitId, context).apply {
			setNativeAdListener(object : MaxNativeAdListener() {
				override fun onNativeAdLoaded(nativeView: MaxNativeAdView?, maxAd: MaxAd) {
					super.onNativeAdLoaded(nativeView, maxAd)
					nativeAdView = nativeView
					// Destroying the previous MaxAd before keeping the new one means at most one
					// loaded ad is held here.
					if (ad != null) {
						destroy(ad)
					}
					ad = maxAd
					render()
				}

				override fun onNativeAdLoadFailed(failedAdUnitId: String, maxError: MaxError) {
					super.onNativeAdLoadFailed(failedAdUnitId, maxError)
					listener.onAdFailed()
				}

				override fun onNativeAdClicked(maxAd: MaxAd) {
					super.onNativeAdClicked(maxAd)
					listener.onAdClicked()
				}
			})
		}
	}

	/**
	 * Default background is black at alpha 0x30, about 19% opacity, used by renders that happen
	 * before any setter is called.
	 */
	private var nativeBackgroundColor: Int = Color.parseColor("#30000000")

	private var primaryTextColor: Int = Color.WHITE

	private var secondTextColor: Int = Color.WHITE

	override fun setTextRemoveAds(text: String) {
	}

	fun setShowSuggestRemoveAds(show: Boolean) {
	}

	fun render() {
		// Clearing first keeps only the newest ad view attached.
		removeAllViews()
		addView(nativeAdView)
		// Colours are reapplied on every render because each load brings a new view.
		applyTextColors()
		listener.onAdLoaded()
	}

	override fun loadAd() {
		// Reading the loader creates it with its listener attached; the telemetry call follows.
		nativeAdLoader
		Telemetry.onAdCall()
	}

	/**
	 * The primary colour goes to title and body and the secondary to the advertiser; the
	 * call-to-action button only becomes bold, with its colour left as is.
	 */
	fun applyTextColors() {
		nativeAdView?.mainView?.apply {
			setBackgroundColor(nativeBackgroundColor)
		}

		nativeAdView?.titleTextView?.apply {
			setTextColor(primaryTextColor)
		}

		nativeAdView?.advertiserTextView?.apply {
			setTextColor(secondTextColor)
		}

		nativeAdView?.bodyTextView?.apply {
			setTextColor(primaryTextColor)
		}

		nativeAdView?.callToActionButton?.apply {
			setTypeface(null, Typeface.BOLD)
		}
	}

	override fun setNativeBackgroundColor(color: Int) {
		// Stored for later renders and applied now if a view is already shown.
		nativeBackgroundColor = color
		nativeAdView?.mainView?.apply {
			setBackgroundColor(nativeBackgroundColor)
		}
	}

	override fun setPrimaryTextColor(color: Int) {
		primaryTextColor = color

		nativeAdView?.titleTextView?.apply {
			setTextColor(primaryTextColor)
		}

		nativeAdView?.bodyTextView?.apply {
			setTextColor(primaryTextColor)
		}
	}

	override fun setSecondTextColor(color: Int) {
		secondTextColor = color

		nativeAdView?.advertiserTextView?.apply {
			setTextColor(secondTextColor)
		}
	}
}
