/*
 * Keeps one XyzInterstitial ad loaded and shows it on request, with a separate IronSource
 * LevelPlay rewarded path. The helper is the ad's own listener and forwards each event to an
 * optional outer listener. showAdIfAllowed swaps in a listener that runs the caller's callback on
 * close and records the show time, and onAdClosed loads a fresh ad. The instance is a lazily
 * created singleton without synchronization, so getInstance should be called from one thread, and
 * preload should run early because showing needs an ad that has already loaded.
 */
package unnamed;

import hook.AdHook;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;

import xyz.pridatra.esp.anime.R;
import xyz.pridatra.esp.anime.ads.XyzInterstitial;
import xyz.pridatra.esp.anime.utils.AppConfig;

public class RewardedAdsHelper implements AdEvents.Listener {
    /**
     * The singleton keeps the first Context it receives; later getInstance calls ignore their
     * argument.
     */
    public static RewardedAdsHelper instance;
    public Context context;
    public AdEvents.Listener listener;
    public XyzInterstitial rewardedAd;
    public final AdShowPrefs storage;
    public final String tag = "RewardedAdsHelper_T";

    public RewardedAdsHelper(Context context) {
        this.context = context;
        this.storage = AdShowPrefs.getInstance(this.context);
    }

    public static RewardedAdsHelper getInstance(Context context) {
        if (instance == null) {
            instance = new RewardedAdsHelper(context);
        }
        return instance;
    }

    /**
     * Any previous ad is destroyed before a new one replaces it, so only one ad object is live,
     * and its results come back through this helper's listener methods.
     */
    public final void loadAd() {
        if (this.rewardedAd != null) {
            this.rewardedAd.destroy();
        }
        this.rewardedAd = new XyzInterstitial(this.context);
        this.rewardedAd.setAdUnitId(AppConfig.Companion.getRewardedAdUnitId());
        this.rewardedAd.setListener(this);
        this.rewardedAd.load();
    }

    public void preload() {
        loadAd();
    }

    public void initIronSource(Activity activity) {
        // The app key is read from AppConfig under ironsource_id, with the bundled string resource
        // as the default.
        IronSource.init(activity, AppConfig.Companion.getString("ironsource_id", this.context.getString(R.string.ironsource_app_key)), IronSource.AD_UNIT.REWARDED_VIDEO);
        AdHook.run();
    }

    public boolean isAdReady() {
        return this.rewardedAd != null && this.rewardedAd.isLoaded();
    }

    public void setListener(AdEvents.Listener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing when no ad is loaded, and leaves the current outer listener in place.
     */
    public void showAd() {
        if (isAdReady()) {
            this.rewardedAd.show();
        }
    }

    /**
     * The tab ads ask with their own unit id; the one ad kept here serves them, so the id is not
     * used. Shows that ad if it is ready and calls callback when it is over, or at once.
     */
    public void showAd(String adUnitId, AdCompleteCallback callback) {
        showAdIfAllowed(0L, callback);
    }

    /**
     * There are three cases. A ready ad whose last recorded show is more than minIntervalMs ago is
     * displayed, and the callback runs when it closes. A ready ad still inside the interval is
     * skipped, and the callback runs at once. With no ready ad, the outer listener is dropped, a
     * new ad is loaded and the callback runs at once; for example, minIntervalMs 60000 with the
     * last show 30 s ago takes the second case.
     */
    public void showAdIfAllowed(long minIntervalMs, final AdCompleteCallback callback) {
        if (isAdReady()) {
            // The comparison is strict, so with minIntervalMs 0 a show is allowed once more than
            // zero milliseconds have passed.
            if (System.currentTimeMillis() - this.storage.getLastShownTime() > minIntervalMs) {
                setListener(new AdEvents.Listener() {
                    public void onAdLoadFail() {
                        Log.d(RewardedAdsHelper.this.tag, "onAdLoadFail: ");
                    }

                    public void onAdClosed() {
                        Log.d(RewardedAdsHelper.this.tag, "onAdClosed: ");
                        callback.onComplete();
                    }

                    public void onAdShowed() {
                        Log.d(RewardedAdsHelper.this.tag, "onAdShowed: ");
                        // Recording the time when the ad shows, not when it closes, starts the
                        // interval as soon as the ad is on screen.
                        storage.updateLastShownTime();
                    }

                    public void onAdLoaded() {
                        Log.d(RewardedAdsHelper.this.tag, "onAdLoaded: ");
                    }

                    public void onAdClicked() {
                        Log.d(RewardedAdsHelper.this.tag, "onAdClicked: ");
                    }

                    public void onAdRewarded() {
                        Log.d(RewardedAdsHelper.this.tag, "onAdRewarded: ");
                    }
                });
                this.rewardedAd.show();
                return;
            }
            callback.onComplete();
            return;
        }
        // Clearing the listener first keeps events from the new load away from an earlier caller's
        // callback.
        setListener(null);
        loadAd();
        callback.onComplete();
    }

    /**
     * The callback hears onRewarded when the ad closes and onAdFailed when it cannot be shown or
     * none is available. The listener is set before the availability check so it is in place when
     * the ad shows.
     */
    public void showLevelPlayAd(final Activity activity, final RewardedAdListener rewardedVideoCallback) {
        IronSource.setLevelPlayRewardedVideoListener(new LevelPlayRewardedVideoListener() {
            public void onAdAvailable(AdInfo adInfo) {
            }

            public void onAdClicked(Placement placement, AdInfo adInfo) {
            }

            // onRewarded is called on close, not from onAdRewarded, so it runs whenever a shown ad
            // closes.
            public void onAdClosed(AdInfo adInfo) {
                rewardedVideoCallback.onRewarded();
                AdHook.run();
            }

            public void onAdOpened(AdInfo adInfo) {
            }

            public void onAdRewarded(Placement placement, AdInfo adInfo) {
            }

            public void onAdShowFailed(IronSourceError ironSourceError, AdInfo adInfo) {
                rewardedVideoCallback.onAdFailed();
                AdHook.run();
            }

            public void onAdUnavailable() {
            }
        });
        if (IronSource.isRewardedVideoAvailable()) {
            IronSource.showRewardedVideo();
        } else {
            // With no video available, IronSource is initialised again so a later call may find
            // one, and the caller is told of the failure now.
            initIronSource(activity);
            rewardedVideoCallback.onAdFailed();
        }
    }

    /**
     * Each forwarding method reads listener into a local once, so a setListener(null) between the
     * check and the call cannot cause a NullPointerException.
     */
    @Override
    public void onAdLoadFail() {
        AdEvents.Listener current = this.listener;
        if (current != null) {
            current.onAdLoadFail();
        }
    }

    @Override
    public void onAdClicked() {
        AdEvents.Listener current = this.listener;
        if (current != null) {
            current.onAdClicked();
        }
    }

    @Override
    public void onAdClosed() {
        AdEvents.Listener current = this.listener;
        if (current != null) {
            current.onAdClosed();
        }
        // Reloading after every close, once the event has been forwarded, means the next show
        // finds a fresh ad.
        loadAd();
    }

    @Override
    public void onAdLoaded() {
        AdEvents.Listener current = this.listener;
        if (current != null) {
            current.onAdLoaded();
        }
    }

    @Override
    public void onAdRewarded() {
        AdEvents.Listener current = this.listener;
        if (current != null) {
            current.onAdRewarded();
        }
    }

    @Override
    public void onAdShowed() {
        AdEvents.Listener current = this.listener;
        if (current != null) {
            current.onAdShowed();
        }
    }
}
