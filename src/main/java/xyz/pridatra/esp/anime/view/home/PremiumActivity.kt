/*
 * Shows a subscription screen with a monthly and a yearly plan, loads their prices through the
 * Play Billing library and reacts to purchase results. onCreate binds the views, starts the
 * BillingClient connection, shows either the buy or the owned container based on
 * Preferences.isPremium, and wires the click listeners. Once connected, product details for both
 * subscription ids are queried and each result fills in a price text. Choosing a plan writes its
 * product id into the shared BillingHelper.productId, which the buy button, the already-owned path
 * and the analytics event all read later. Purchase results arrive in onPurchasesUpdated and go to
 * BillingHelper for acknowledgement, and an OK acknowledgement marks the user premium.
 */
package xyz.pridatra.esp.anime.view.home

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.google.firebase.analytics.FirebaseAnalytics

import java.util.ArrayList

import unnamed.BillingUtils.BillingHelper
import unnamed.MoneyUtils
import unnamed.Preferences

import xyz.pridatra.esp.anime.R
import xyz.pridatra.esp.anime.utils.AppConfig

/**
 * Registered as the BillingClient's PurchasesUpdatedListener in initBilling, so the outcome of any
 * purchase started here comes back to onPurchasesUpdated.
 */
class PremiumActivity : AppCompatActivity(), PurchasesUpdatedListener {

    /**
     * Built in initBilling during onCreate; the !! uses elsewhere rely on that having run before
     * any listener or callback fires.
     */
    private var billingClient: BillingClient? = null

    /**
     * Bound in bindViews; reading any of these lateinit views before that call throws.
     */
    lateinit var monthLayout: RelativeLayout
    lateinit var yearLayout: RelativeLayout
    lateinit var buyView: View
     lateinit var ownedView: View
     lateinit var monthIcon: ImageView
     lateinit var yearIcon: ImageView
     lateinit var monthPriceText: TextView
     lateinit var yearPriceText: TextView
     lateinit var yearSavingText: TextView
    private val logTag = "PremiumActivity_T"
    private val monthPurchaseEvent = "USER_PURCHASE_MONTH"
    private val yearPurchaseEvent = "USER_PURCHASE_YEAR"

    /**
     * The plan passed to selectPlan by the two plan layouts.
     */
    enum class TYPE_PAY {
        YEAR,
        MONTH,
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // STATUS BAR TRANSPARENT
        hideStatusBar(window, this, R.color.black)

        // The window flags are applied before the content view is set.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premium)

        // Init billingHelper default sub
        BillingHelper.productId = "xyz.pridatra.esp.anime.sub.month";
        // bindViews must run first, because refreshViews and the price callbacks started by
        // initBilling write to the lateinit views.
        bindViews()
        initBilling()
        refreshViews()
        bindClickListeners()
    }

    private fun bindViews() {
        monthLayout = findViewById(R.id.btn3)
        yearLayout = findViewById(R.id.btn1)
        buyView = findViewById(R.id.buy_container)
        ownedView = findViewById(R.id.owned_container)
        monthIcon = findViewById(R.id.icon1)
        yearIcon = findViewById(R.id.icon2)
        monthPriceText = findViewById(R.id.text3)
        yearPriceText = findViewById(R.id.text1)
        yearSavingText = findViewById(R.id.year_status)
    }

    /**
     * Runs only from onCreate, so these visibilities reflect the state when the screen was opened.
     */
    private fun refreshViews() {
        if (Preferences.isPremium()) {
            buyView.visibility = View.GONE
            ownedView.visibility = View.VISIBLE
        } else {
            buyView.visibility = View.VISIBLE
            ownedView.visibility = View.GONE
        }

        if(AppConfig.isMainBackgroundEnabled()) {
            findViewById<View>(R.id.main_bg).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.main_bg).visibility = View.GONE
        }

        // The postpone container is only ever hidden here, so when postponing is enabled it keeps
        // its visibility from the layout.
        if(! Preferences.isPostponeEnabled()) {
            findViewById<View>(R.id.postpone_container).visibility = View.GONE
        }
    }

    /**
     * The plan layouts only change the selection; the buy button purchases whichever product id is
     * current at the moment of the tap.
     */
    private fun bindClickListeners() {
        yearLayout.setOnClickListener {
           selectPlan(TYPE_PAY.YEAR)
        }

        monthLayout.setOnClickListener {
           selectPlan(TYPE_PAY.MONTH)
        }

        findViewById<View>(R.id.back).setOnClickListener {
            this@PremiumActivity.finish()
        }

        findViewById<View>(R.id.btn_buy).setOnClickListener {
            launchPurchase()
        }
    }

    private fun initBilling() {
        // BILLING CLIENT
        Log.d(logTag, "initBilling: ")
        // This activity is the listener, so purchase results from this client are delivered to
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener(this)
            .build()
        // The connection is asynchronous; products are queried only when setup reports OK, so with
        // any other code the price texts keep their layout values.
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                Log.d(logTag, "onBillingSetupFinished: ")
                val responseCode: Int = billingResult.responseCode
                billingResult.debugMessage
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d(logTag, "onBillingSetupFinished: responseCode $responseCode")
                    val yearlyProduct =  QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("xyz.pridatra.esp.anime.sub.year")
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build();

                    val monthlyProduct =  QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("xyz.pridatra.esp.anime.sub.month")
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build();

                    // Both subscriptions are asked for in one query; the list order does not
                    // decide which text is filled, since the apply methods match on productId.
                    val productList: MutableList<QueryProductDetailsParams.Product> = ArrayList()
                    productList.add(yearlyProduct)
                    productList.add(monthlyProduct)
                    val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build()

                    billingClient!!.queryProductDetailsAsync(queryProductDetailsParams
                    ) { billingResult, productDetailsList ->
                        Log.d(logTag, "onBillingSetupFinished: billingResult ${productDetailsList.size}")
                        // Each returned product is handled on its own; an empty list leaves every
                        // price text unchanged.
                        for(item in productDetailsList) {
                            updatePrices(item)
                        }
                    }
                }
            }

            // Left empty, so a disconnect is not handled on this screen.
            override fun onBillingServiceDisconnected() {
            }
        })
    }


    // Shows the price of a product; with several offers the last one is used.
    // For the yearly plan the price per month is shown as well.
    private fun updatePrices(data : ProductDetails?) {
        Log.d(logTag, "onBillingSetupFinished: size id " + data!!.productId)
        try {
            // A product with no subscription offers is skipped, and its price text stays as it
            // was.
            if (data.subscriptionOfferDetails == null || data.subscriptionOfferDetails!!.size == 0) {
                return
            }

            var subscriptionOfferDetails1: ProductDetails.SubscriptionOfferDetails? = null
            var subscriptionOfferDetails0: ProductDetails.SubscriptionOfferDetails? = null

            // Example: offers [A, B] give subscriptionOfferDetails1 = B, while a single [A] gives
            // subscriptionOfferDetails0 = A; exactly one of the two ends up non-null.
            if (data.subscriptionOfferDetails!!.size > 1) {
                // Several offers: take the last one
                subscriptionOfferDetails1 = data.subscriptionOfferDetails!![data.subscriptionOfferDetails!!.size - 1]
            } else {
                subscriptionOfferDetails0 = data.subscriptionOfferDetails!![0]
            }

            if (subscriptionOfferDetails1 != null) {
                // Only the first pricing phase of the chosen offer is read for the shown price.
                val formatPrice =
                    subscriptionOfferDetails1!!.pricingPhases.pricingPhaseList.get(0).formattedPrice
                val finalSubscriptionOfferDetails: ProductDetails.SubscriptionOfferDetails =
                    subscriptionOfferDetails1

                // The view updates are posted with runOnUiThread because this code runs inside the
                // product details callback.
                runOnUiThread {
                    applyPriceWithOffer(data, formatPrice, finalSubscriptionOfferDetails)
                }

            } else if (subscriptionOfferDetails0 != null) {
                val formatPrice =
                    subscriptionOfferDetails0!!.pricingPhases.pricingPhaseList.get(0).formattedPrice
                val finalSubscriptionOfferDetails1: ProductDetails.SubscriptionOfferDetails =
                    subscriptionOfferDetails0

                runOnUiThread {
                    applyPriceWithBase(data, finalSubscriptionOfferDetails1, formatPrice)
                }
            }
        } catch (ex: Exception) {
            // Any exception while reading the offers is printed, and that product's price is
            // simply not shown.
            ex.printStackTrace()
        }
    }

    /**
     * Fills the year or month text by productId, and any other id is ignored. For the year product
     * it also builds the per-month text. Example: priceAmountMicros 59,990,000 with currency EUR
     * gives savePrice 4,999,166, because Long division drops the remainder. That value goes
     * through MoneyUtils.toDisplayPrice, and the text becomes "(" + that + "EUR" + the
     * save_per_month string + ")". It uses the currency code, not a symbol.
     */
    private fun applyPriceWithOffer(
        data: ProductDetails,
        formatPrice: String?,
        finalSubscriptionOfferDetails: ProductDetails.SubscriptionOfferDetails
    ) {
        if (data.productId == ("xyz.pridatra.esp.anime.sub.year")) {
            Log.d(logTag, "handlerPrice: subscriptionOfferDetails1")
            yearPriceText.text = formatPrice
            // Price in micros / 12
            Log.d(logTag, "handlerPrice: subscriptionOfferDetails1")
            val savePrice =
                finalSubscriptionOfferDetails.pricingPhases.pricingPhaseList[0].priceAmountMicros / 12
            Log.d(logTag, "handlerPrice: subscriptionOfferDetails1 $savePrice")
            val formatSavePrice = MoneyUtils.toDisplayPrice(savePrice)
            val symbolString: String =
                finalSubscriptionOfferDetails.pricingPhases.pricingPhaseList[0].priceCurrencyCode
            val then = resources.getString(R.string.save_per_month)
            val fsb = "($formatSavePrice$symbolString$then)"
            yearSavingText.text = fsb
        } else if (data.productId == ("xyz.pridatra.esp.anime.sub.month"
                )) {
            monthPriceText.text = formatPrice
        }
    }


    /**
     * Produces the same texts as applyPriceWithOffer for the single-offer case; only the parameter
     * order differs, and here the year price is set after the saving text is built.
     */
    private fun applyPriceWithBase(
        data: ProductDetails,
        finalSubscriptionOfferDetails1: ProductDetails.SubscriptionOfferDetails,
        formatPrice: String?
    ) {
        if (data.productId == ( "xyz.pridatra.esp.anime.sub.year"
                )) {
            Log.d(
                logTag,
                "handlerPrice: subscriptionOfferDetails0"
            )

            // Price in micros / 12
            val savePrice =
                finalSubscriptionOfferDetails1.pricingPhases.pricingPhaseList[0].priceAmountMicros / 12
            Log.d(
                logTag,
                "handlerPrice: subscriptionOfferDetails0 $savePrice"
            )
            val formatSavePrice = MoneyUtils.toDisplayPrice(savePrice)
            val symbolString: String =
                finalSubscriptionOfferDetails1.pricingPhases.pricingPhaseList[0].priceCurrencyCode
            val then = resources.getString(R.string.save_per_month)
            val fsb = "($formatSavePrice$symbolString$then)"
            yearPriceText.text = formatPrice
            yearSavingText.text = fsb
        } else if (data.productId == ( "xyz.pridatra.esp.anime.sub.month"
                )) {
            monthPriceText.text = formatPrice
        }
    }


    /**
     * Stores the chosen product id in BillingHelper.productId, which launchPurchase, the
     * already-owned branch and the event choice in onAcknowledgeResponse all read. It also gives
     * the chosen layout the pick icon and highlighted background and clears the other one;
     * resource 0 removes the background.
     */
    private fun selectPlan(pay: TYPE_PAY) {
        if (pay == TYPE_PAY.YEAR) {
            BillingHelper.productId = "xyz.pridatra.esp.anime.sub.year";
            yearIcon.setImageResource(R.drawable.ic_pick)
            monthIcon.setImageResource(R.drawable.ic_not_pick)
            yearLayout.setBackgroundResource(R.drawable.bg_premium_host)
            monthLayout.setBackgroundResource(0)

        } else if (pay == TYPE_PAY.MONTH) {
            BillingHelper.productId = "xyz.pridatra.esp.anime.sub.month";
            yearIcon.setImageResource(R.drawable.ic_not_pick)
            monthIcon.setImageResource(R.drawable.ic_pick)
            yearLayout.setBackgroundResource(0)
            monthLayout.setBackgroundResource(R.drawable.bg_premium_host)

        }
    }

    /**
     * Uses the product id from the last selectPlan call, or the monthly default set in onCreate;
     * the client exists because initBilling runs before the listeners are bound.
     */
    private fun launchPurchase() {
        BillingHelper.submitPurchases(this, billingClient!!, this, BillingHelper.productId)
    }

    /**
     * All steps share one try, so if any call throws, the remaining flags are skipped and only a
     * debug log is written. The color argument goes to the navigation bar, while the status bar is
     * always made transparent.
     */
    fun hideStatusBar(window: Window, context: Context, color: Int) {
        try {
            // Let the window extend outside the screen bounds
            window.setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            )
            // FLAG draw translucent status bar (transparent status bar)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // SET TRANSPARENT
            window.setStatusBarColor(Color.TRANSPARENT)
            window.setNavigationBarColor(context.resources.getColor(color))
            // Lay out the content behind the status bar
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        } catch (ex: Exception) {
            Log.d("TAG", "hideStatusBar: " + ex.message)
        }
    }

    /**
     * Only OK with a non-null list leads to acknowledgement; cancellation, developer errors and
     * any other code are just logged.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchaseList: List<Purchase>?
    ) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> if (purchaseList != null) {
                runOnUiThread { acknowledgePurchases(purchaseList) }
            } else {
                Log.d(logTag, "Null Purchase List Returned from OK response!")
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> Log.d(
                logTag,
                "onPurchasesUpdated: Purchase Canceled"
            )
            // Purchases returned with this code go to BillingHelper.restorePurchases; if there are
            // none, BillingHelper.queryPurchases is called with the client instead. Both get the
            // currently selected product id.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                Log.d(logTag, "onPurchasesUpdated: The user already owns this item\n$purchaseList")
                if (purchaseList != null && !purchaseList.isEmpty()) {
                    BillingHelper.restorePurchases(this, purchaseList, BillingHelper.productId
                    )
                } else {
                    BillingHelper.queryPurchases(this, billingClient!!, BillingHelper.productId
                    )
                }


            }
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> Log.e(
                logTag,
                "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
            )
            else -> Log.d(
                logTag,
                "BillingResult [" + billingResult.responseCode + "]: " + billingResult.debugMessage
            )
        }
    }

    // AFTER PURCHASE - ACK
    private fun acknowledgePurchases(purchases: List<Purchase>) {
        // acknowledgeListener receives the acknowledgement result and forwards it to
        // onAcknowledgeResponse.
        BillingHelper.handlePurchases(
            this, purchases, billingClient!!, acknowledgeListener
        )
    }

    /**
     * Public and reassignable; it is read each time acknowledgePurchases runs, so the listener set
     * at that moment is the one passed on.
     */
    var acknowledgeListener = AcknowledgePurchaseResponseListener { billingResult -> // called with the acknowledge result
        onAcknowledgeResponse(billingResult)
    }

    /**
     * Premium is set and the analytics event logged only on an OK while not yet premium, so
     * repeated OK results log once; the thank-you toast shows on every OK. The event name follows
     * BillingHelper.productId at callback time, so it reflects the plan selected when the result
     * arrives.
     */
    private fun onAcknowledgeResponse(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            Log.d(logTag, "onAcknowledgePurchaseResponse: OK")
            if( ! Preferences.isPremium()) {
                Preferences.setPremium(true);
                if(BillingHelper.productId.equals("xyz.pridatra.esp.anime.sub.month")) {
                    FirebaseAnalytics.getInstance(this@PremiumActivity).logEvent(monthPurchaseEvent, null)
                } else if(BillingHelper.productId.equals("xyz.pridatra.esp.anime.sub.year")) {
                    FirebaseAnalytics.getInstance(this@PremiumActivity).logEvent(yearPurchaseEvent, null)
                }
            }
            Toast.makeText(
                this@PremiumActivity,
                resources.getString(R.string.thanks_purchased),
                Toast.LENGTH_LONG
            ).show()
        } else {
            Log.d(logTag, "onAcknowledgePurchaseResponse: NOT OK")
        }
    }

    override fun onStop() {
        super.onStop()

    }

    /**
     * Ends the connection opened in initBilling; the null check covers the case where initBilling
     * was never reached.
     */
    override fun onDestroy() {
        super.onDestroy()
        if( billingClient != null) {
            billingClient!!.endConnection()
        }
    }

}
