/*
 * Wraps a Play Billing client for one-time products. Construction starts the connection and, once
 * setup succeeds, records the ids already bought. purchase looks up a product's details and
 * launches the buy flow, and onPurchasesUpdated acknowledges and records new purchases and tells
 * the listeners. ownedProducts fills in the background, so isPurchased can read false until the
 * first query answers.
 */
package unnamed

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.anjlab.android.iab.v3.PurchaseInfo

/**
 * Donations: one-time (in-app) Play products. Connects at once and keeps the ids the user owns,
 * buys a product through Play's purchase flow and tells its listeners of each new purchase or error.
 */
class BillingManager private constructor(context: Context) : PurchasesUpdatedListener {

    /**
     * Purchases reach listeners as the product id with null details, and errors as a Play response
     * code with a null Throwable.
     */
    interface BillingListener {
        fun onProductPurchased(productId: String, details: PurchaseInfo?)
        fun onBillingError(errorCode: Int, error: Throwable?)
    }

    companion object {
        /** Each caller gets its own manager, so listeners go away with the screen that added them. */
        fun getInstance(context: Context): BillingManager = BillingManager(context.applicationContext)
    }

    private val listeners = ArrayList<BillingListener>()
    /**
     * A set, so a product seen both in the startup query and in a later update is stored once.
     */
    private val ownedProducts = HashSet<String>()
    private val billingClient = BillingClient.newBuilder(context)
        .enablePendingPurchases()
        .setListener(this)
        .build()

    init {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // When setup fails nothing is queried, so ownedProducts stays empty.
                if (billingResult.responseCode != BillingResponseCode.OK) return
                val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
                billingClient.queryPurchasesAsync(params) { result, purchases ->
                    if (result.responseCode == BillingResponseCode.OK) {
                        // Pending purchases are skipped, so only completed ones count as owned.
                        purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                            .forEach { ownedProducts.addAll(it.products) }
                    }
                }
            }

            override fun onBillingServiceDisconnected() {}
        })
    }

    fun isPurchased(productId: String): Boolean = ownedProducts.contains(productId)

    fun addBillingListener(listener: BillingListener) {
        listeners.add(listener)
    }

    fun purchase(activity: Activity, productId: String) {
        val product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(productId)
            .setProductType(BillingClient.ProductType.INAPP)
            .build()
        val params = QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()
        // The answer is moved to the activity's UI thread, so launchBillingFlow and the listeners
        // run on the main thread.
        billingClient.queryProductDetailsAsync(params) { result, productDetails ->
            activity.runOnUiThread {
                if (result.responseCode != BillingResponseCode.OK) {
                    notifyError(result.responseCode)
                } else if (productDetails.isEmpty()) {
                    notifyError(BillingResponseCode.ITEM_UNAVAILABLE)
                } else {
                    // One product was asked for, so only the first detail is used.
                    val item = BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails[0])
                        .build()
                    val flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(item)).build()
                    val launched = billingClient.launchBillingFlow(activity, flowParams)
                    // Only a refused launch is reported here; once Play's purchase screen opens,
                    // the outcome arrives in onPurchasesUpdated.
                    if (launched.responseCode != BillingResponseCode.OK) notifyError(launched.responseCode)
                }
            }
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // A cancelled or failed purchase reaches the listeners as its response code, for example
        // USER_CANCELED.
        if (billingResult.responseCode != BillingResponseCode.OK) {
            notifyError(billingResult.responseCode)
            return
        }
        // purchases may be null even on OK, and is then treated as an empty list.
        for (purchase in purchases.orEmpty()) {
            if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) continue
            // Play refunds one-time purchases left unacknowledged, so new ones are acknowledged
            // here; listeners are told without waiting for the answer.
            if (!purchase.isAcknowledged) {
                val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                billingClient.acknowledgePurchase(params) {}
            }
            // One purchase can cover several products; each id is recorded and announced on its
            // own.
            for (productId in purchase.products) {
                ownedProducts.add(productId)
                listeners.forEach { it.onProductPurchased(productId, null) }
            }
        }
    }

    private fun notifyError(responseCode: Int) {
        listeners.forEach { it.onBillingError(responseCode, null) }
    }
}
