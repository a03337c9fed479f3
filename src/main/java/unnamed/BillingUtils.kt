/*
 * Runs Google Play Billing for a single product: it looks up the product's details, then either
 * launches the purchase flow or restores owned purchases, and keeps the subscription status in
 * Preferences.isSubscribed. submitPurchases starts a purchase, either on a ready client or on a
 * newly built one whose ConnectionListener continues once setup succeeds. queryPurchase's async
 * details callback lands in handleProductDetailsResponse, which launches the flow or falls back to
 * queryPurchases. queryPurchases queries in-app items and subscriptions, hops to the UI thread and
 * feeds restorePurchases. handlePurchases acknowledges or records purchases handed to a caller's
 * listener, and PurchasesQueryListener recomputes the flag from a subscription query; all of these
 * overwrite the same flag in whatever order their callbacks arrive.
 */
package unnamed

import android.annotation.SuppressLint
import android.app.Activity
import android.util.Log
import android.widget.Toast
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.common.collect.ImmutableList

/**
 * Holds only a companion object, so every member is reached through the class name without
 * creating an instance.
 */
class BillingUtils {

    companion object BillingHelper {

        /**
         * Mutable and read only by handlePurchases, which ignores every purchased product not
         * equal to it; its default is the monthly subscription id.
         */
        var productId: String = "xyz.pridatra.esp.anime.sub.month"

        /**
         * Handles purchases delivered to a caller's PurchasesUpdatedListener, checking each
         * product of each purchase against productId. A purchased but unacknowledged product is
         * acknowledged, with the result going to acknowledgePurchaseResponseListener, which must
         * be non-null on that path or the !! throws NullPointerException. An acknowledged
         * subscription sets the subscribed flag. A pending purchase only shows a toast, and an
         * unspecified one clears the flag.
         */
        @SuppressLint("MissingPermission")
        fun handlePurchases(activity: Activity?, purchases: List<Purchase>, billingClient: BillingClient, acknowledgePurchaseResponseListener: AcknowledgePurchaseResponseListener?) {
            Log.d("BillingUtils_T", "handlePurchases:")
            for (purchase in purchases) {
                Log.d("BillingUtils_T", "handlePurchases: skulist = ${purchase.products}")
                // A purchase may carry several product ids, so each index is compared separately,
                // and a match on any of them is acted on.
                for (i in purchase.products.indices) {
                    Log.d("BillingUtils_T", "handlePurchases: skulist = ${purchase.products[i]}")
                    if(productId == purchase.products[i]) {
                        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) { //if item is purchased and not acknowledged
                            if (!purchase.isAcknowledged  ) {
                                Log.d("BillingUtils_T", "handlePurchases: !isAcknowledged")

                                // Play Billing refunds purchases that are never acknowledged, so
                                // the purchase token is sent back once the state is PURCHASED.
                                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.purchaseToken)
                                    .build()

                                acknowledgePurchaseParams.let {
                                    billingClient.acknowledgePurchase(
                                        it,
                                        acknowledgePurchaseResponseListener!!
                                    )
                                }
                            } else { //if item is purchased and acknowledged
                                Log.d("BillingUtils_T", "handlePurchases: isAcknowledged")
                                //check it for subscriptions
                                if( purchase.products[i].startsWith("xyz.pridatra.esp.anime.sub") ||
                                    purchase.products[i] == "xyz.pridatra.esp.anime.sub.year" ||
                                    purchase.products[i] == "xyz.pridatra.esp.anime.sub.month") {

                                    // The flag is written only when it is still false, so an
                                    // existing true value is left as it is.
                                    if(!Preferences.isSubscribed) {
                                        Preferences.isSubscribed = true
                                    }

                                }
                            }
                        } else { //if item is not Purchased

                            //if item is pending
                            if (productId == purchase.products[i] && purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                                // By this point the product already equals productId, so the
                                // repeated productId checks always hold and only the purchase
                                // state picks the branch.
                                Toast.makeText(activity, "Purchase is Pending. Please complete Transaction", Toast.LENGTH_SHORT).show()
                            } else if (productId == purchase.products[i] && purchase.purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                                // Clearing here can undo a true set earlier in the same loop,
                                // because the last matching product processed decides the flag.
                                Preferences.isSubscribed = false
                                Toast.makeText(activity, "Purchase Status Unknown", Toast.LENGTH_SHORT).show()
                            } else {
                                Log.d("BillingUtils_T", """
                            handlePurchases: purchase = $purchase
                            ${purchase.products}
                            """.trimIndent())
                            }
                        }
                    }
                }
            }
        }

        /**
         * Looks up details for one product id, using the subscription prefix to choose the type:
         * an id starting with it is queried as SUBS, any other as INAPP. The call returns at once,
         * and the result reaches handleProductDetailsResponse with canPurchase passed through
         * unchanged.
         */
        fun queryPurchase(activity: Activity, billingClient: BillingClient, SKU_ID: String, canPurchase: Boolean) {

            /**
             * Query the product details, as a subscription or as an in-app product depending on its id
             */

            val productList: QueryProductDetailsParams.Product

            // The type must match how the product is set up in Play, otherwise the details list
            // comes back empty and handleProductDetailsResponse shows "Purchase Item not Found".
            if(SKU_ID.startsWith("xyz.pridatra.esp.anime.sub")) {
                Log.d("BillingUtils_T", "queryPurchase: SUBSCRIPTION_ID_PRE")
                productList = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(SKU_ID)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build()
            } else {
                Log.d("BillingUtils_T", "queryPurchase: else")
                productList = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(SKU_ID)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            }

            // The query always holds exactly one product, so handleProductDetailsResponse can use
            // only index 0 of the result.
            val queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                    .setProductList(
                        ImmutableList.of(productList)
                    )
                    .build()

            val productDetailsResponseListener = ProductDetailsResponseListener { billingResult, productDetails ->
                handleProductDetailsResponse(
                    activity,
                    billingClient,
                    billingResult,
                    productDetails,
                    SKU_ID,
                    canPurchase
                )
            }

            billingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsResponseListener)
        }

        /**
         * Starts two independent async queries, one for in-app items and one for subscriptions,
         * both checked against the same sku.
         */
        fun queryPurchases(activity: Activity, billingClient: BillingClient, sku: String) {

            // INAPP
            val queryPurchaseInapp: () -> Unit = {
                billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                ) { billingResult: BillingResult, list: List<Purchase> ->
                    inAppCallback(activity, sku, billingResult, list)
                }
            }

            // SUBS
            val queryPurchaseSubs: () -> Unit = {
                billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
                ) { billingResult: BillingResult, list: List<Purchase> ->
                    subsCallback(activity, sku, billingResult, list)
                }
            }

            // Nothing orders the two callbacks, so the flag ends up as whichever callback's
            // restorePurchases runs last leaves it.
            queryPurchaseInapp()
            queryPurchaseSubs()
        }


        /**
         * Runs on the billing callback thread and hands an OK result to the UI thread, because
         * restorePurchases may call activity.recreate(); a failed query is only logged and leaves
         * the flag untouched.
         */
        private fun inAppCallback(activity: Activity, sku: String, billingResult: BillingResult, list: List<Purchase>) {
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                Log.d("BillingUtils_T", "refreshPurchasesAsync: list_INAPP = $list")
                activity.runOnUiThread { inAppCallbackOnUI(activity, sku, list) }
            } else {
                Log.d("BillingUtils_T", "Problem getting purchases: " + billingResult.debugMessage)
            }
        }

        /**
         * An empty list does nothing, so having no in-app purchases never clears the subscribed
         * flag.
         */
        private fun inAppCallbackOnUI(activity: Activity, sku: String, list: List<Purchase>) {
            if (list.size > 0) {  // item/items have been purchased
                restorePurchases(activity, list, sku)
            }
        }

        /**
         * Mirrors inAppCallback for the subscription query: OK results go to the UI thread, and
         * failures are logged only.
         */
        private fun subsCallback(activity: Activity, sku: String, billingResult: BillingResult, list: List<Purchase>) {
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                Log.d("BillingUtils_T", "refreshPurchasesAsync: list_SUBS = $list")
                activity.runOnUiThread { subsCallbackOnUI(activity, sku, list) }
            } else {
                Log.d("BillingUtils_T", "Problem getting subscriptions: " + billingResult.debugMessage)
            }
        }

        /**
         * With no subscriptions returned the flag keeps its previous value instead of being
         * cleared.
         */
        private fun subsCallbackOnUI(activity: Activity, sku: String, list: List<Purchase>) {
            if (list.size > 0) {  // item/items have been purchased
                restorePurchases(activity, list, sku)

            }
        }

        /**
         * Branches on the details response code. On OK with at least one result, canPurchase true
         * launches the purchase flow and false restores through queryPurchases. ITEM_ALREADY_OWNED
         * also restores, and every other code is only logged. productDetails must be non-null,
         * since the !! in the size log throws before any branch runs.
         */
        fun handleProductDetailsResponse(
            activity: Activity?, billingClient: BillingClient, billingResult:
            BillingResult, productDetails: List<ProductDetails>?,
            SKU_ID: String, canPurchase: Boolean
        ) {

            val responseCode = billingResult.responseCode
            val debugMessage = billingResult.debugMessage
            Log.d("BillingUtils_T", "onSkuDetailsResponse: productID $SKU_ID XXX__ $responseCode xxx $debugMessage")
            Log.d("BillingUtils_T", "onSkuDetailsResponse: productID productDetails: ${productDetails!!.size}")

            when (responseCode) {
                BillingResponseCode.OK -> {

                    Log.d("BillingUtils_T", "onSkuDetailsResponse: OK" + productDetails.size + "___ " + productDetails.getOrNull(0)?.productId)

                    if (productDetails.size > 0) {
                        // launch billing flow to purchase it, otherwise restore it
                        if (canPurchase) {
                            // Subscriptions need an offer token, taken from the first offer of the
                            // first product; a subscription with no offers makes the !! throw.
                            // In-app items are built without a token.
                            val item: BillingFlowParams.ProductDetailsParams = if(SKU_ID.startsWith("xyz.pridatra.esp.anime.sub")) {
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails[0])
                                    .setOfferToken(productDetails[0].subscriptionOfferDetails!![0].offerToken)
                                    .build()
                            } else {
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails[0])
                                    .build()
                            }
                            val productDetailsParamsList = ImmutableList.of(item)
                            val billingFlowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .build()
                            // activity must be non-null on this path; the flow result comes back
                            // through the client's PurchasesUpdatedListener, not through this
                            // method.
                            billingClient.launchBillingFlow(activity!!, billingFlowParams)
                        } else {
                            // Restore path: the same sku is checked against the purchases the
                            // account already owns.
                            queryPurchases(activity!!, billingClient, SKU_ID)
                        }
                    } else {
                        // Reached when OK comes back with an empty list, for example when the id
                        // or its product type does not match the catalogue.
                        Toast.makeText(activity, "Purchase Item not Found", Toast.LENGTH_SHORT).show()
                    }
                }

                // ITEM_ALREADY_OWNED
                BillingResponseCode.ITEM_ALREADY_OWNED -> {
                    Log.d("BillingUtils_T", "onSkuDetailsResponse: ITEM_ALREADY_OWNED")
                    // An already owned item is restored rather than bought again, with activity
                    // required to be non-null.
                    queryPurchases(activity!!, billingClient, SKU_ID); }

                BillingResponseCode.SERVICE_DISCONNECTED,
                BillingResponseCode.USER_CANCELED,
                BillingResponseCode.SERVICE_UNAVAILABLE,
                BillingResponseCode.BILLING_UNAVAILABLE,
                BillingResponseCode.ITEM_UNAVAILABLE,
                BillingResponseCode.DEVELOPER_ERROR,
                BillingResponseCode.ERROR -> {
                    // These failures are logged only; the flag is not changed and no retry is
                    // made.
                    Log.d("BillingUtils_T", "onSkuDetailsResponse: $responseCode $debugMessage")
                }
                BillingResponseCode.ITEM_NOT_OWNED,
                BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                    // Log.wtf marks these codes as ones this details query is not expected to
                    // return.
                    Log.wtf("BillingUtils_T", "onSkuDetailsResponse: $responseCode $debugMessage")
                }
                else -> {
                    Log.wtf("BillingUtils_T", "onSkuDetailsResponse: $responseCode $debugMessage")
                }
            }
        }

        /**
         * Queries only active subscriptions and leaves PurchasesQueryListener to decide the flag
         * from the skuList given here.
         */
        fun queryPurchasesForSkus(activity: Activity, billingClient: BillingClient, skuList: List<String>, canPurchase: Boolean) {
            // query the active subscriptions
            val queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS).build()
            // The result arrives asynchronously, so the flag is not yet updated when this method
            // returns.
            billingClient.queryPurchasesAsync(queryPurchasesParams, PurchasesQueryListener(skuList))
        }

        /**
         * Restores state from owned purchases. For a purchase containing sku, PURCHASED state and
         * a subscription-prefixed sku set the flag. A purchase that lacks sku but holds some other
         * subscription id clears the flag and recreates the activity; for example, with sku as the
         * monthly id and an owned yearly purchase, the flag becomes false. Purchases holding only
         * in-app ids are skipped.
         */
        @SuppressLint("MissingPermission")
        fun restorePurchases(activity: Activity, purchases: List<Purchase>, sku: String) {
            for (purchase in purchases) {

                if (purchase.products.contains(sku)) {

                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        Log.d("BillingUtils_T", "restorePurchases: sku = $sku")
                        //restore item subs
                        if ((sku.startsWith("xyz.pridatra.esp.anime.sub") ||
                                    sku == "xyz.pridatra.esp.anime.sub.year" ||
                                    sku == "xyz.pridatra.esp.anime.sub.month")) {
                            if(!Preferences.isSubscribed) {
                                Preferences.isSubscribed = true
                            }

                        }
                    }
                } else if (purchase.products.any { it.startsWith("xyz.pridatra.esp.anime.sub") }) { // an in-app item says nothing of it
                    Log.d("BillingUtils_T", "restorePurchases: SUBSCRIPTION_ID != sku")

                    Preferences.isSubscribed = false
                    // recreate() must run on the main thread; the internal callers get there
                    // through runOnUiThread, and other callers have to do the same.
                    activity.recreate()
                }
            }
        }

        /**
         * Entry point for buying. A ready client goes straight to queryPurchase with canPurchase
         * true. Otherwise a new client is built with pending purchases enabled and the given
         * listener, which must be non-null, and ConnectionListener continues on that new client,
         * not on the one passed in. sku must be non-null on both paths.
         */
        @SuppressLint("MissingPermission")
        fun submitPurchases(activity: Activity, billingClient: BillingClient, purchasesUpdatedListener: PurchasesUpdatedListener?, sku: String?) {

            if (billingClient.isReady) {
                Log.d("BillingUtils_T", "submitPurchases: isReady")
                queryPurchase(activity, billingClient, sku!!, true)
            } else {
                Log.d("BillingUtils_T", "submitPurchases: ! isReady")
                val billingClientNotReady = BillingClient.newBuilder(activity)
                    .enablePendingPurchases()
                    .setListener(purchasesUpdatedListener!!).build()
                billingClientNotReady.startConnection(ConnectionListener(activity, billingClientNotReady, sku))

            }
        }

        /**
         * Every product of every returned purchase overwrites the flag: true for a prefixed id
         * found in skuList, false for anything else. The last product therefore decides: with
         * skuList holding only the monthly id and products monthly then yearly, the flag ends
         * false. A failed or empty result also clears it.
         */
        class PurchasesQueryListener(private val skuList: List<String>) : PurchasesResponseListener {
            override fun onQueryPurchasesResponse(billingResult: BillingResult, purchasesHistoryList: MutableList<Purchase>) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchasesHistoryList.isNotEmpty()) {
                    for (record in purchasesHistoryList) {
                        for (product in record.products) {
                            Log.d("BillingUtils_T", "onQueryPurchasesResponse: product $product")
                            if (product.startsWith("xyz.pridatra.esp.anime.sub")) {
                                if(skuList.contains(product)) {
                                    if(!Preferences.isSubscribed) {
                                        Log.d("BillingUtils_T", "onQueryPurchasesResponse: true")
                                        Preferences.isSubscribed = true
                                    }
                                } else {
                                    Preferences.isSubscribed = false
                                }
                            } else {
                                Preferences.isSubscribed = false
                            }
                        }
                    }
                } else {
                    Preferences.isSubscribed = false
                }
            }
        }

        /**
         * Continues a purchase once the client connects; it holds that client and the product id,
         * which must be non-null when setup succeeds.
         */
        class ConnectionListener(private val activity: Activity, private val client: BillingClient, private val productId: String?) : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Only a successful setup starts the details query with canPurchase true; any
                // other result is logged and the purchase does not proceed.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    queryPurchase(activity, client, productId!!, true)
                } else {
                    Log.d("BillingUtils_T", "onPurchasesUpdated: Error " + billingResult.debugMessage)
                }
            }

            /**
             * A disconnect is ignored, so nothing reconnects the client or resumes the purchase.
             */
            override fun onBillingServiceDisconnected() {}
        }

    }

}
