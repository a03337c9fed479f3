// Stand-in for the ad SDK (log tag "AdFly") config that AdLoader.java loads for: a placement and a format.
package unnamed;

public interface AdConfigProvider {
    String getPlacementId();

    String getFormat();
}
