// Stand-in for the Unity Ads SCAR adapter's IScarBannerAdListenerWrapper.
package unnamed;

public interface BannerAdListener {
}
