/*
 * Checks that the donation screen lists the packs stored under "donate_packs" minus those already
 * bought, and that a later purchase drops its row. setUp stores three packs as JSON and registers
 * each id with BillingClient, so the screen's list is the stored packs filtered by the recorded
 * purchases.
 */
package xyz.pridatra.esp.anime.view

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.android.billingclient.api.BillingClient
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import unnamed.Preferences
import xyz.pridatra.esp.anime.R

@RunWith(RobolectricTestRunner::class)
class DonateActivityTest {
    @Before
    fun setUp() {
        Preferences.init(RuntimeEnvironment.getApplication())
        // Reset before the products are registered, so purchases recorded by an earlier test
        // cannot hide rows here.
        BillingClient.reset()
        Preferences.putString("donate_packs", """[
            {"id":"coffee","title":"Coffee","price":"$1","icon":""},
            {"id":"pizza","title":"Pizza","price":"$5","icon":""},
            {"id":"feast","title":"Feast","price":"$20","icon":""}]""")
        for (id in listOf("coffee", "pizza", "feast")) {
            BillingClient.addProduct(BillingClient.ProductType.INAPP, id, "", 0, "USD")
        }
    }

    private fun titles(list: RecyclerView) = (0 until list.childCount).map {
        list.getChildAt(it).findViewById<TextView>(R.id.title).text.toString()
    }

    @Test
    fun listsPacksLessBoughtOnesAndDropsANewPurchase() {
        BillingClient.recordPurchase(BillingClient.ProductType.INAPP, "pizza")
        val activity = Robolectric.buildActivity(DonateActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.packagesView)
        // Measuring and laying out makes the RecyclerView create its child views; before this
        // childCount is 0 and titles() would return an empty list.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        assertEquals(listOf("Coffee", "Feast"), titles(list))

        // The purchase flow does not pay: the tap ends in the failure toast and the list stays.
        list.getChildAt(0).performClick()
        assertEquals(activity.getString(R.string.purchase_fail), ShadowToast.getTextOfLatestToast())

        // The purchase is recorded after the activity is up and only a new layout pass follows, so
        // the coffee row must disappear without re-creating the screen.
        BillingClient.recordPurchase(BillingClient.ProductType.INAPP, "coffee")
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        assertEquals(listOf("Feast"), titles(list))
    }
}
