// Stand-in for AppLovin MAX's MaxNativeAdView: a FrameLayout with the views a native ad fills.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MaxNativeAdView extends FrameLayout {
    private final TextView titleTextView;
    private final TextView advertiserTextView;
    private final TextView bodyTextView;
    private final Button callToActionButton;

    public MaxNativeAdView(Context context) {
        super(context);
        // These views are never added as children here, so nothing set on them shows; in MAX they
        // sit inside the ad's layout.
        titleTextView = new TextView(context);
        advertiserTextView = new TextView(context);
        bodyTextView = new TextView(context);
        callToActionButton = new Button(context);
    }

    public View getMainView() {
        return this;
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    public TextView getAdvertiserTextView() {
        return advertiserTextView;
    }

    public TextView getBodyTextView() {
        return bodyTextView;
    }

    public Button getCallToActionButton() {
        return callToActionButton;
    }
}
