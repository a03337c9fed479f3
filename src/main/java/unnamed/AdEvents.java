/*
 * A holder that cannot be instantiated, used only to namespace the rewarded-ad listener interface.
 */
package unnamed;

/**
 * Holds the listener of the rewarded ad that RewardedAdsHelper keeps.
 */
public final class AdEvents {
    private AdEvents() {
    }

    /**
     * Only load failure and dismissal have empty defaults, so implementers must handle the other
     * five events.
     */
    public interface Listener {
        default void onAdLoadFail() {
        }

        void onAdLoaded();

        void onAdShowed();

        void onAdClicked();

        void onAdRewarded();

        void onAdClosed();

        default void onAdDismissed() {
        }
    }
}
