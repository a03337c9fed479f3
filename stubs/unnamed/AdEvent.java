// Stand-in for the AdFly ad SDK's event type.
package unnamed;

public interface AdEvent {
}
