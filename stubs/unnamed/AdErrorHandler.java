// Stand-in for the Unity Ads SCAR adapter's IAdsErrorHandler.
package unnamed;

public interface AdErrorHandler {
}
