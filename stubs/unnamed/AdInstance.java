// Stand-in for the AdFly ad SDK's instance: never ready.
package unnamed;

public class AdInstance {
    public boolean isReady() {
        return false;
    }
}
