// Stand-in for IronSource's ImpressionData (the network, instance, ad unit and revenue of an impression).
package com.ironsource.mediationsdk.impressionData;

public class ImpressionData {
    private final String adNetwork;
    private final String instanceName;
    private final String adUnit;
    private final Double revenue;

    public ImpressionData(String adNetwork, String instanceName, String adUnit, Double revenue) {
        this.adNetwork = adNetwork;
        this.instanceName = instanceName;
        this.adUnit = adUnit;
        this.revenue = revenue;
    }

    public String getAdNetwork() {
        return adNetwork;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public String getAdUnit() {
        return adUnit;
    }

    public Double getRevenue() {
        return revenue;
    }
}
