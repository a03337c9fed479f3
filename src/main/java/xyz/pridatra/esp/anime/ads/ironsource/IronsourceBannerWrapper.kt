/*
 * Adapts an IronSource banner to the app's BannerWrapper contract. The banner layout is created
 * lazily on first use, sized from the requested banner size, and reports its load, failure and
 * click events back to the given listener. show places it in a parent view, and destroy releases
 * it through IronSource before the base cleanup runs.
 */
package xyz.pridatra.esp.anime.ads.ironsource

import Vr.Telemetry

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.RelativeLayout

import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.BannerListener

import xyz.pridatra.esp.anime.ads.BannerWrapper

class IronsourceBannerWrapper(
	context: Context,
	private val listener: BannerWrapper.Listener,
	private val adUnitId: String,
	adSize: BannerWrapper.BannerSize,
) : BannerWrapper(context, listener), BannerListener {

	/**
	 * Lazy, so the context is cast to Activity only on first access; SMALL maps to
	 * ISBannerSize.BANNER and every other size to RECTANGLE.
	 */
	val banner: IronSourceBannerLayout by lazy {
		IronSource.createBanner(
			context as Activity,
			if (adSize == BannerWrapper.BannerSize.SMALL) ISBannerSize.BANNER else ISBannerSize.RECTANGLE
		).apply {
			bannerListener = this@IronsourceBannerWrapper
		}
	}

	override fun destroy() {
		// Reading banner here creates it if show never ran, so there is always a layout to hand to
		// destroyBanner.
		IronSource.destroyBanner(banner)
		super.destroy()
	}

	override fun show(parent: RelativeLayout) {
		// Full parent width, content height, centred horizontally.
		banner.layoutParams = RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT
		).apply {
			addRule(RelativeLayout.CENTER_HORIZONTAL)
		}
		parent.apply {
			// Clearing the parent first leaves this banner as its only child, replacing any
			// earlier view.
			removeAllViews()
			addView(banner)
		}

		// Reading banner forces its lazy creation before the telemetry call.
		banner
		adUnitId
		Telemetry.onAdCall()
	}

	override fun onBannerAdLoaded() {
		listener.onBannerLoaded()
		// The banner is made visible only after a successful load.
		banner.visibility = View.VISIBLE
	}

	override fun onBannerAdLoadFailed(error: IronSourceError?) {
		listener.onBannerLoadFailed()
	}

	override fun onBannerAdClicked() {
		listener.onBannerClick()
	}

	override fun onBannerAdScreenPresented() {}

	override fun onBannerAdScreenDismissed() {}

	override fun onBannerAdLeftApplication() {}
}
