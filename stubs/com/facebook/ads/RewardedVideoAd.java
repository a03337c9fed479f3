// Stand-in for Facebook Audience Network's RewardedVideoAd: never loaded.
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd implements FullScreenAd {
    public RewardedVideoAd(Context context, String placementId) {
    }
}
