// Stand-in for the AdFly ad SDK's logger: writes to logcat.
package unnamed;

import android.util.Log;

public final class AdLogger {
    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
