// Stand-in for hook.AdHook, the hook that sits where an ad SDK load call was; it does nothing.
package hook;

public final class AdHook {
    public static void run() {
    }
}
