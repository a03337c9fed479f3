// Stand-in for Google Play Billing (com.android.billingclient.api), which no registry serves here.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0, PURCHASED = 1, PENDING = 2;
    }

    final String productType;
    private final String productId;
    private final String purchaseToken;
    boolean acknowledged;

    Purchase(String productType, String productId, String purchaseToken) {
        this.productType = productType;
        this.productId = productId;
        this.purchaseToken = purchaseToken;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    /**
     * This is always PURCHASED in this stub; a real purchase can also be PENDING.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
