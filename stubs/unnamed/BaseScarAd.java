// Stand-in for the Unity Ads SCAR adapter's ScarAdBase: the context, metadata and listener wrapper of one AdMob ad.
package unnamed;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.query.QueryInfo;

import unnamed.AdLoader.LoadListener;

public abstract class BaseScarAd<T> {
    protected final Context context;
    protected final AdMetadata adMetadata;
    protected Object adListenerWrapper;

    /**
     * Query info and error handler are dropped here; the adapter's base keeps them.
     */
    public BaseScarAd(Context context, AdMetadata adMetadata, QueryInfo queryInfo, AdErrorHandler adErrorHandler) {
        this.context = context;
        this.adMetadata = adMetadata;
    }

    public abstract void loadAd(AdRequest adRequest, LoadListener loadListener);
}
