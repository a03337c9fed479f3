// Stand-in for the AdFly ad SDK's loaded ad: its placement and texts.
package unnamed;

public interface LoadedAd {
    String getPlacementId();

    String getTitle();

    String getBody();

    String getIconUrl();

    String getCallToAction();

    String getImageUrl();

    String getSocialContext();
}
