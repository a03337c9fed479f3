/*
 * Picks one concrete interstitial wrapper on each load and passes its callbacks on to two optional
 * listeners. The caller sets the ad unit id and the listeners, then calls load(). load() first
 * throws away any earlier wrapper, so only one wrapper is alive at a time and only its callbacks
 * are relayed. isLoaded() and show() ask that current wrapper, so they report false or do nothing
 * until load() has run, and again after destroy().
 */
package xyz.pridatra.esp.anime.ads;

import android.content.Context;

import unnamed.AdEvents;
import unnamed.BaseAd;
import unnamed.InterstitialWrapper;
import unnamed.IronSourceInterstitialWrapper;
import xyz.pridatra.esp.anime.ads.facebookwrapper.FacebookInterstitialWrapper;
import xyz.pridatra.esp.anime.ads.max.MaxInterstitialWrapper;
import xyz.pridatra.esp.anime.utils.AppConfig;

/**
 * An interstitial of the network the app's config names ("max", "ironsource", else Facebook),
 * loaded with adUnitId. Its events reach both the listener and the ad listener.
 */
public class XyzInterstitial implements InterstitialWrapper.Listener {
    private final Context context;
    /**
     * Starts empty, so a load() before setAdUnitId hands "" to the wrapper.
     */
    private String adUnitId = "";
    private InterstitialWrapper wrapper;
    private AdEvents.Listener listener;
    private BaseAd.InterstitialListener adListener;

    public XyzInterstitial(Context context) {
        this.context = context;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setListener(AdEvents.Listener listener) {
        this.listener = listener;
    }

    public void setAdListener(BaseAd.InterstitialListener adListener) {
        this.adListener = adListener;
    }

    public void load() {
        destroy();
        // The network is read on every load, so a changed config takes effect at the next load. An
        // empty or unknown value, including the "" default, falls to the Facebook wrapper.
        switch (AppConfig.Companion.getString("ad_network", "")) {
            case "max":
                // Each wrapper gets this object as its listener, so every callback comes back
                // through the on* methods below.
                wrapper = new MaxInterstitialWrapper(context, this, adUnitId);
                break;
            case "ironsource":
                wrapper = new IronSourceInterstitialWrapper(context, this, adUnitId);
                break;
            default:
                wrapper = new FacebookInterstitialWrapper(context, this, adUnitId);
        }
        // This runs on the wrapper just built; destroy() above has already released the previous
        // one.
        wrapper.load();
    }

    public boolean isLoaded() {
        return wrapper != null && wrapper.isReady();
    }

    public void show() {
        if (wrapper != null) {
            wrapper.showIfReady();
        }
    }

    public void destroy() {
        if (wrapper != null) {
            wrapper.destroy();
            // Clearing the field makes isLoaded() false and show() a no-op, and it lets destroy()
            // be called again without effect.
            wrapper = null;
        }
    }

    @Override
    public void onAdLoaded() {
        if (listener != null) listener.onAdLoaded();
        if (adListener != null) adListener.onAdLoaded();
    }

    @Override
    public void onAdFailed() {
        // The two listener types name this event differently: AdEvents hears onAdLoadFail, the ad
        // listener hears onAdFailed.
        if (listener != null) listener.onAdLoadFail();
        if (adListener != null) adListener.onAdFailed();
    }

    @Override
    public void onAdShowed() {
        if (listener != null) listener.onAdShowed();
        if (adListener != null) adListener.onAdShowed();
    }

    @Override
    public void onAdClosed() {
        if (listener != null) listener.onAdClosed();
        if (adListener != null) adListener.onAdClosed();
    }

    @Override
    public void onAdClicked() {
        if (listener != null) listener.onAdClicked();
        if (adListener != null) adListener.onAdClicked();
    }
}
