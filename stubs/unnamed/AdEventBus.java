// Stand-in for the AdFly ad SDK's event bus: nothing listens, so posted events are dropped.
package unnamed;

public final class AdEventBus {
    public static void post(AdEvent... events) {
    }
}
