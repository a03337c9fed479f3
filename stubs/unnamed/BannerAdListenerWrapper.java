// Stand-in for the Unity Ads SCAR adapter's ScarBannerAdListener: the AdMob listener a banner is given.
package unnamed;

import com.google.android.gms.ads.AdListener;

public class BannerAdListenerWrapper {
    /**
     * This listener forwards no AdMob events to the given listener, unlike the adapter's.
     */
    private final AdListener adListener = new AdListener() {
    };

    public BannerAdListenerWrapper(BannerAdListener bannerAdListener, BannerAdWrapper bannerAd) {
    }

    public AdListener getAdListener() {
        return adListener;
    }
}
