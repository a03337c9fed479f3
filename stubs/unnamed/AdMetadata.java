// Stand-in for the Unity Ads SCAR adapter's ScarAdMetadata: the ad unit an ad loads; nothing here
// builds one with a unit, so it has none.
package unnamed;

public class AdMetadata {
    public String getAdUnitId() {
        return null;
    }
}
