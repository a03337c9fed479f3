// Stand-in for Facebook Audience Network's InterstitialAd: never loaded.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements FullScreenAd {
    public InterstitialAd(Context context, String placementId) {
    }

    public boolean isAdLoaded() {
        return false;
    }

    public InterstitialAdLoadConfigBuilder buildLoadAdConfig() {
        return new InterstitialAdLoadConfigBuilder();
    }

    public void destroy() {
    }

    public static class InterstitialAdLoadConfigBuilder {
        /**
         * The listener is not kept here, so it is never called; the SDK reports load results to
         * it.
         */
        public InterstitialAdLoadConfigBuilder withAdListener(InterstitialAdListener listener) {
            return this;
        }

        public InterstitialLoadAdConfig build() {
            return new InterstitialLoadAdConfig();
        }
    }

    public static class InterstitialLoadAdConfig {
    }
}
