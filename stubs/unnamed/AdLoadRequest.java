// Stand-in for the AdFly ad SDK's pending load request.
package unnamed;

public class AdLoadRequest {
}
