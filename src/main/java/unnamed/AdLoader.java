/*
 * Loads one ad at a time and retries failures with a growing delay until one succeeds. loadAd
 * starts a request; a failure raises retryCount, arms a retry timer through scheduleRetry and
 * registers a connectivity receiver. A success stores the ad, clears the retry state, unregisters
 * the receiver, copies the ad's text and image fields into AdSettings and notifies the listener.
 * When the network comes back, the receiver calls reloadIfNeeded, which restarts from a zero count
 * and so loads at once. The state shared across these paths is loadRequest (non-null while a
 * request is pending), loadedAd and retrySubscription.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

public class AdLoader {

    public interface LoadListener {
        void onLoaded();
    }

    public final Context context;
    public final AdConfigProvider adConfig;
    
    public final LoadListener listener;

    /**
     * Failures since the last success or reset; scheduleRetry turns it into the wait before the
     * next attempt.
     */
    public int retryCount = 0;
    /**
     * Pending retry timer, null when none is armed; reloadIfNeeded and scheduleReloadDelayed act
     * only while it is null.
     */
    public Disposable retrySubscription;

    public AdLoader(Context context, AdConfigProvider adConfig, LoadListener listener) {
        this.context = context;
        this.adConfig = adConfig;
        this.listener = listener;
    }

    /**
     * Guards receiverRegistered so that register and unregister pair up and the receiver is never
     * registered twice.
     */
    public final Object lock = new Object();
    public boolean receiverRegistered = false;
    public final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!action.equals("android.net.conn.CONNECTIVITY_CHANGE")) return;

            if (NetworkUtils.isConnected(context)) {
                AdInstance currentAd = ServiceLocator.getInstance().getAdInstance();
                // Skips when the current ad instance is absent or not ready, when an ad is already
                // loaded, or when a request is pending.
                if (currentAd == null || !currentAd.isReady() || hasLoadedAd() || isLoading()) return;

                reloadIfNeeded();
            }
        }
    };

    // ========== Trạng thái cần cho getLoadedAd() ==========
    public LoadedAd loadedAd;
    public LoadedAd getLoadedAd() {
        return loadedAd;
    }
    public boolean hasLoadedAd() {
        return loadedAd != null;
    }
    public final boolean isLoading() {
        return loadRequest != null;
    }

    public AdLoadRequest loadRequest;

    public void loadAd() {
        // A non-null loadRequest means a request is pending, so a second call does nothing.
        if (loadRequest != null) {
            return;
        }

        loadRequest = AdRequestFactory.create(adConfig.getPlacementId(), adConfig.getFormat(), AdSettings.getInstance().placementId, new AdLoadCallback<LoadedAd>() {
            @Override
            public void onFailed(int code, String message, String adError) {
                AdLogger.log("AdFly", "init failed: " + code + ", " + adError);
                // Cleared first so that isLoading reports false and a later loadAd, from the timer
                // or the receiver, is not blocked.
                loadRequest = null;
                retryCount++;
                scheduleRetry();
                registerReceiver();
                AdEventBus.post(new AdResultEvent(false, code, message, adError));
            }

            @Override
            public void onLoaded(LoadedAd loadedAd) {
                loadRequest = null;
                AdLoader.this.loadedAd = loadedAd;
                // Zeroes retryCount and cancels any pending timer, so a later failure starts again
                // at a 10-second wait.
                reset();
                unregisterReceiver();

                AdAnalytics.trackLoaded(context, loadedAd.getPlacementId());
                AdSettings.getInstance().title = loadedAd.getTitle();
                AdSettings.getInstance().body = loadedAd.getBody();
                AdSettings.getInstance().iconUrl = loadedAd.getIconUrl();
                AdSettings.getInstance().callToAction = loadedAd.getCallToAction();
                AdSettings.getInstance().imageUrl = loadedAd.getImageUrl();
                AdSettings.getInstance().socialContext = loadedAd.getSocialContext();
                listener.onLoaded();
                AdEventBus.post(new AdResultEvent(true, 0, null, null));
            }
        });
    }

    // ========== BroadcastReceiver ==========
    public final void registerReceiver() {
        synchronized (lock) {
            if (receiverRegistered) return;
            receiverRegistered = true;

            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            context.registerReceiver(connectivityReceiver, filter);
        }
    }


    public final synchronized void reloadIfNeeded() {
        // Acts only when idle: no ad, no pending request and no armed timer. reset then zeroes the
        // count, so scheduleRetry loads immediately.
        if (!hasLoadedAd() && !isLoading() && retrySubscription == null) {
            reset();
            scheduleRetry();
        }
    }

    public void scheduleRetry() {
        // The earlier timer is disposed so that at most one retry is pending.
        if (retrySubscription != null) {
            retrySubscription.dispose();
        }

        // Thời gian chờ tăng theo bình phương số lần thử lại
        int delaySec = (int) Math.pow(retryCount, 2) * 10;
        if (delaySec > 0) {
            retrySubscription = Observable.timer(delaySec, TimeUnit.SECONDS)
                    .subscribe(this::onRetryTimer);
        } else {
            loadAd();
        }
    }

    // Phương thức callback cho bộ hẹn giờ thử lại
    private void onRetryTimer(Long tick) {
        // Cleared before loadAd so that the idle checks see no pending timer.
        retrySubscription = null;
        loadAd();
    }

    public void reset() {
        retryCount = 0;
        if (retrySubscription != null) {
            retrySubscription.dispose();
            retrySubscription = null;
        }
    }

    public void scheduleReloadDelayed() {
        if (!hasLoadedAd() && !isLoading() && retrySubscription == null) {
            // After 200 ms on the main thread, reloadIfNeeded applies the same idle test again
            // before loading.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    reloadIfNeeded();
                }
            }, 200);
        }
    }

    public final void unregisterReceiver() {
        synchronized (lock) {
            if (!receiverRegistered) return;
            receiverRegistered = false;
            context.unregisterReceiver(connectivityReceiver);
        }
    }
}
