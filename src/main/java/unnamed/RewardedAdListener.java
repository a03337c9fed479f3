/*
 * Callback interface through which a rewarded ad reports its outcome.
 */
package unnamed;

/**
 * Hears how a rewarded video ends: watched to the end, or failed to show.
 */
public interface RewardedAdListener {
    void onRewarded();

    void onAdFailed();
}
