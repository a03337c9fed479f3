// Stand-in for the AdFly ad SDK's analytics: records nothing.
package unnamed;

import android.content.Context;

public final class AdAnalytics {
    public static void trackLoaded(Context context, String placementId) {
    }
}
