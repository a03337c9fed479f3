// Stand-in for tracker.AdTracker, the hook that sits where the Facebook ad calls were; it does nothing.
package tracker;

public final class AdTracker {
    public static void onAdLoadRequested() {
    }

    public static void onAdShowRequested() {
    }
}
