// Stand-in for AppLovin MAX's MaxNativeAdLoader: it never loads an ad.
package com.applovin.mediation.nativeAds;

import android.content.Context;

import com.applovin.mediation.MaxAd;

public class MaxNativeAdLoader {
    public MaxNativeAdLoader(String adUnitId, Context context) {
    }

    /**
     * The listener is not kept here, so it never runs; MAX calls it with load results.
     */
    public void setNativeAdListener(MaxNativeAdListener listener) {
    }

    public void destroy(MaxAd ad) {
    }
}
