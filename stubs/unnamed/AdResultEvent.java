// Stand-in for the AdFly ad SDK's load result event.
package unnamed;

public class AdResultEvent implements AdEvent {
    public final boolean success;
    public final int code;
    public final String message;
    public final String error;

    public AdResultEvent(boolean success, int code, String message, String error) {
        this.success = success;
        this.code = code;
        this.message = message;
        this.error = error;
    }
}
