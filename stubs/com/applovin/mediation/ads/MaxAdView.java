// Stand-in for AppLovin MAX's banner MaxAdView: an empty view; it never loads an ad.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAdViewAdListener;

public class MaxAdView extends FrameLayout {
    public MaxAdView(String adUnitId, Activity activity) {
        super(activity);
    }

    /**
     * The listener is dropped here; MAX calls it with banner events.
     */
    public void setListener(MaxAdViewAdListener listener) {
    }

    public void destroy() {
    }
}
