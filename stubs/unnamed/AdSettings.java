// Stand-in for the AdFly ad SDK's settings: the default placement and the texts of the last loaded ad.
package unnamed;

public final class AdSettings {
    private static final AdSettings INSTANCE = new AdSettings();

    public String placementId;
    public String title;
    public String body;
    public String iconUrl;
    public String callToAction;
    public String imageUrl;
    public String socialContext;

    public static AdSettings getInstance() {
        return INSTANCE;
    }
}
