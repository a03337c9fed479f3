// Stand-in for the Unity Ads SCAR adapter's ScarAdMetadata: the ad unit an ad loads.
package unnamed;

public class AdMetadata {
    private final String adUnitId;

    public AdMetadata(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }
}
