/*
 * A one-method callback that lets the caller resume its own work once ad handling ends.
 */
package unnamed;

/**
 * Called when an ad that was asked for is over, or at once when none is shown.
 */
public interface AdCompleteCallback {
    void onComplete();
}
