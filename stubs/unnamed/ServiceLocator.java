// Stand-in for the AdFly ad SDK's service locator: holds its one AdInstance.
package unnamed;

public final class ServiceLocator {
    private static final ServiceLocator INSTANCE = new ServiceLocator();
    private final AdInstance adInstance = new AdInstance();

    public static ServiceLocator getInstance() {
        return INSTANCE;
    }

    public AdInstance getAdInstance() {
        return adInstance;
    }
}
