/*
 * Wraps a banner AdView so it can be placed into a RelativeLayout supplied by the caller. The
 * constructor builds the view and a BannerAdListenerWrapper around the caller's listener. loadAd
 * adds the view to the container and sets its size, unit id and listener. detachView takes the
 * view out again, so it only has an effect after loadAd has attached it.
 */
package unnamed;

import hook.AdHook;

import android.content.Context;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.query.QueryInfo;

import unnamed.AdLoader.LoadListener;

public class BannerAdWrapper extends BaseScarAd<AdView> {
    public int height;
    public RelativeLayout container;
    public int width;
    public AdView adView;

    public BannerAdWrapper(Context context, QueryInfo queryInfo, RelativeLayout container, AdMetadata adMetadata, int width, int height, AdErrorHandler adErrorHandler, BannerAdListener bannerAdListener) {
        super(context, adMetadata, queryInfo, adErrorHandler);
        this.container = container;
        this.width = width;
        this.height = height;
        // The view is built from the context that the superclass constructor stored, so super must
        // run before this line.
        this.adView = new AdView(this.context);
        adListenerWrapper = new BannerAdListenerWrapper(bannerAdListener, this);
    }

    @Override
    public void loadAd(AdRequest adRequest, LoadListener loadListener) {
        // With a null container or view, nothing is attached or configured, and detachView skips
        // the same way.
        if (this.container != null && this.adView != null) {
            this.container.addView(this.adView);
            this.adView.setAdSize(new AdSize(this.width, this.height));
            this.adView.setAdUnitId(this.adMetadata.getAdUnitId());
            // This cast holds only because the constructor always sets adListenerWrapper to a
            // BannerAdListenerWrapper.
            this.adView.setAdListener(((BannerAdListenerWrapper) this.adListenerWrapper).getAdListener());
            AdHook.run();
        }
    }

    public void detachView() {
        if (this.container != null && this.adView != null) {
            this.container.removeView(this.adView);
        }
    }
}
