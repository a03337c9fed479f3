// Stand-in for the AdFly ad SDK's request factory: the request it makes never loads an ad and never calls back.
package unnamed;

public final class AdRequestFactory {
    public static AdLoadRequest create(String placementId, String format, String defaultPlacementId, AdLoadCallback<LoadedAd> callback) {
        return new AdLoadRequest();
    }
}
