// Stand-in for Google Play Billing (com.android.billingclient.api), which no registry serves here.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
