// Stand-in for Vr.Telemetry, the hook that sits where the MAX and IronSource banner calls were; it does nothing.
package Vr;

public final class Telemetry {
    public static void onAdCall() {
    }
}
