/*
 * Builds a new Facebook rewarded video ad on every invocation, from the stored context and the
 * placement id fetched with a null argument.
 */
package xyz.pridatra.esp.anime.ads.facebookwrapper

import android.content.Context

import com.facebook.ads.RewardedVideoAd

import unnamed.FacebookRewardedWrapper

class RewardedVideoAdFactory(
	private val context: Context,
	wrapper: FacebookRewardedWrapper,
) : () -> RewardedVideoAd {

	override fun invoke(): RewardedVideoAd {
		return RewardedVideoAd(
			context,
			FacebookRewardedWrapper.getPlacementId(null)
		)
	}
}
