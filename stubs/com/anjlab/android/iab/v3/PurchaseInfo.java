// Stand-in for anjlab android-inapp-billing-v3's PurchaseInfo, which no registry serves here;
// only the type is named (BillingManager.BillingListener).
package com.anjlab.android.iab.v3;

public class PurchaseInfo {
}
