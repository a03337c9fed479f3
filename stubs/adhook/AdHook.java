// Stand-in for adhook.AdHook, the hook that sits where the IronSource interstitial calls were; it does nothing.
package adhook;

public final class AdHook {
    public static void onAdCall() {
    }
}
