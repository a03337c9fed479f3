/*
 * Keeps one timestamp, the last rewarded-ad show time, in a private preferences file reached
 * through one lazily created instance.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores when a rewarded ad was last shown.
 */
public class AdShowPrefs {
    public static AdShowPrefs instance;
    private final SharedPreferences prefs;

    private AdShowPrefs(Context context) {
        // Keeping the application context means the instance does not hold the activity that first
        // asked for it.
        prefs = context.getApplicationContext().getSharedPreferences("ad_show_prefs", Context.MODE_PRIVATE);
    }

    public static AdShowPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new AdShowPrefs(context);
        }
        return instance;
    }

    public long getLastShownTime() {
        // Reads 0 when nothing was stored, so any comparison with the current time sees a long
        // gap.
        return prefs.getLong("last_shown_time", 0L);
    }

    public void updateLastShownTime() {
        // apply writes to disk in the background, but the in-memory value changes at once, so
        // getLastShownTime sees it immediately.
        prefs.edit().putLong("last_shown_time", System.currentTimeMillis()).apply();
    }
}
