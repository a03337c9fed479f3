// Stand-in for IronSource's ImpressionData (the network, instance, ad unit and revenue of an impression).
package com.ironsource.mediationsdk.impressionData;

public class ImpressionData {
    /**
     * Every getter gives null here, unlike the real class.
     */
    public String getAdNetwork() {
        return null;
    }

    public String getInstanceName() {
        return null;
    }

    public String getAdUnit() {
        return null;
    }

    public Double getRevenue() {
        return null;
    }
}
