// Stand-in for AppLovin MAX's MaxInterstitialAd: never ready.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd {
    public MaxInterstitialAd(String adUnitId, Activity activity) {
    }

    /**
     * Drops the listener; MAX calls it.
     */
    public void setListener(MaxAdListener listener) {
    }

    public boolean isReady() {
        return false;
    }

    public void destroy() {
    }
}
