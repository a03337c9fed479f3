/*
 * Robolectric tests for the premium screen and the start-up subscription check, driven by the
 * billing stub's test hooks. setUp empties the stub's static state and lists two subscriptions, so
 * each test begins unpaid with the same two prices. Tests click the plan and buy buttons, read
 * prices, pick icons and container visibility, and check premium status in Preferences.
 */
package xyz.pridatra.esp.anime.view.home

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.android.billingclient.api.BillingClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import unnamed.Preferences
import xyz.pridatra.esp.anime.R

@RunWith(RobolectricTestRunner::class)
class PremiumActivityTest {
    private val month = "xyz.pridatra.esp.anime.sub.month"
    private val year = "xyz.pridatra.esp.anime.sub.year"

    @Before
    fun setUp() {
        Preferences.init(RuntimeEnvironment.getApplication())
        // This has to come first because the stub's lists are static and outlive a test. Without
        // it, a purchase recorded by an earlier test would make this one start premium.
        BillingClient.reset()
        // Prices are in micros: 2_990_000 is 2.99 and 29_990_000 is 29.99.
        BillingClient.addProduct(BillingClient.ProductType.SUBS, month, "$2.99", 2_990_000, "USD")
        BillingClient.addProduct(BillingClient.ProductType.SUBS, year, "$29.99", 29_990_000, "USD")
    }

    private fun open() = Robolectric.buildActivity(PremiumActivity::class.java).setup().get()

    /**
     * Robolectric's shadow keeps the resource id a drawable was made from, so a plan counts as
     * picked only while its icon shows ic_pick.
     */
    private fun picked(activity: Activity, id: Int) =
        shadowOf((activity.findViewById<ImageView>(id)).drawable).createdFromResId == R.drawable.ic_pick

    @Test
    fun showsPricesAndChosenPlanAndStaysUnpaid() {
        val activity = open()
        assertEquals("$2.99", activity.findViewById<TextView>(R.id.text3).text.toString())
        assertEquals("$29.99", activity.findViewById<TextView>(R.id.text1).text.toString())
        // 29.99 a year is 2.50 a month, not a truncated whole unit.
        assertEquals("(2.50USD per month)", activity.findViewById<TextView>(R.id.year_status).text.toString())

        activity.findViewById<View>(R.id.btn1).performClick()
        assertTrue(picked(activity, R.id.icon2))
        assertFalse(picked(activity, R.id.icon1))

        // The stub's launchBillingFlow always answers BILLING_UNAVAILABLE, so this click can never
        // pay and the buy view must stay.
        activity.findViewById<View>(R.id.btn_buy).performClick()
        assertFalse(Preferences.isPremium())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.buy_container).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.owned_container).visibility)
    }

    @Test
    fun recordedPurchaseIsAcknowledgedAndMakesPremium() {
        val activity = open()
        activity.findViewById<View>(R.id.btn1).performClick()
        // This reaches only the clients connected at this moment. setUp emptied the purchases, so
        // this purchase's token is token-1.
        val purchase = BillingClient.recordPurchase(BillingClient.ProductType.SUBS, year)

        // The stub sets this only inside acknowledgePurchase with the matching token, so a
        // listener called by recordPurchase must have acknowledged it.
        assertTrue(purchase.isAcknowledged)
        assertTrue(Preferences.isPremium())
        assertEquals(activity.getString(R.string.thanks_purchased), ShadowToast.getTextOfLatestToast())
        val again = open()
        assertEquals(View.GONE, again.findViewById<View>(R.id.buy_container).visibility)
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.owned_container).visibility)
    }

    private fun checkAtStart() {
        // The home screen checks the subscriptions at start; its lists fetch from where nothing listens.
        Preferences.putString("myanimelist", "http://127.0.0.1:9")
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @Test
    fun ownedSubscriptionAtStartMakesPremiumAndLapsedOneDoesNot() {
        // This purchase is recorded while no client is connected, so no listener hears of it; only
        // the start-up query of owned purchases can find it.
        BillingClient.recordPurchase(BillingClient.ProductType.SUBS, month)
        checkAtStart()
        assertTrue(Preferences.isPremium())

        // With the purchase dropped, the next check finds nothing owned and must clear the premium
        // set by the first check.
        BillingClient.reset()
        checkAtStart()
        assertFalse(Preferences.isPremium())
    }
}
