/*
 * A holder that cannot be instantiated, used only to namespace the interstitial listener
 * interface.
 */
package unnamed;

/**
 * Holds the listener an ad's owner sets on XyzInterstitial with setAdListener.
 */
public final class BaseAd {
    private BaseAd() {
    }

    /**
     * Unlike AdEvents.Listener, none of these callbacks has a default, so implementers must
     * provide all six.
     */
    public interface InterstitialListener {
        void onAdLoaded();

        void onAdFailed();

        void onAdShowed();

        void onAdRewarded();

        void onAdClicked();

        void onAdClosed();
    }
}
