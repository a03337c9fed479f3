// Stand-in for the AdFly ad SDK's load result event.
package unnamed;

public class AdResultEvent implements AdEvent {
    public AdResultEvent(boolean success, int code, String message, String error) {
    }
}
