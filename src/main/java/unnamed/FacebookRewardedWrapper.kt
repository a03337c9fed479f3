/*
 * Holds no instance state; its companion function needs no ad object and can be called before any
 * ad is built.
 */
package unnamed

import xyz.pridatra.esp.anime.utils.AppConfig

/**
 * Facebook rewarded video; RewardedVideoAdFactory builds its ads.
 */
class FacebookRewardedWrapper {
    companion object {
        /**
         * The placement given, or the app's rewarded unit when none is.
         */
        fun getPlacementId(placement: String?): String = placement ?: AppConfig.getRewardedAdUnitId()
    }
}
