// Stand-in for the AdFly ad SDK's load callback.
package unnamed;

public interface AdLoadCallback<T> {
    void onFailed(int code, String message, String adError);

    void onLoaded(T ad);
}
