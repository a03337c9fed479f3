/*
 * Shows the donation packs that are not yet purchased as a list and starts a purchase when one is
 * tapped. onCreate builds the list first and then registers a billing listener. A completed
 * purchase rebuilds the whole list, so the bought pack drops out; a billing error only shows a
 * toast. Pack data comes from a JSON array in AppConfig, and the shared BillingManager decides
 * which packs are hidden.
 */
package xyz.pridatra.esp.anime.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.anjlab.android.iab.v3.PurchaseInfo
import org.json.JSONArray
import org.json.JSONException
import unnamed.BillingManager
import unnamed.DividerDecoration
import unnamed.DonatePackAdapter
import unnamed.Logger
import xyz.pridatra.esp.anime.R
import xyz.pridatra.esp.anime.utils.AppConfig

class DonateActivity : BaseActivity() {

    /**
     * Lives as long as the activity. After a purchase it reruns initPackageList, which calls
     * loadDonatePacks again and skips the pack that isPurchased now reports as bought.
     */
    private val billingListener = object : BillingManager.BillingListener {
        override fun onProductPurchased(productId: String, details: PurchaseInfo?) {
            initPackageList()
        }

        override fun onBillingError(errorCode: Int, error: Throwable?) {
            Toast.makeText(this@DonateActivity, getString(R.string.purchase_fail), Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, DonateActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * Created on first use, which is the first loadDonatePacks call inside onCreate.
     */
    private val billingManager: BillingManager by lazy {
        BillingManager.getInstance(this)
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_donate_list)
        setupToolbar()
        initPackageList()
        registerBillingListener()
    }

    /**
     * Each array element must be an object with string fields id, title, price and icon. A missing
     * field or malformed JSON throws JSONException, which is logged, and the packs parsed before
     * it are still returned. Example: three entries where the second is purchased give a two-item
     * list.
     */
    fun loadDonatePacks(): List<DonatePack> {
        val donatePacks = ArrayList<DonatePack>()
        try {
            val donateJson = AppConfig.getDonatePacks()
            val donateArr = JSONArray(donateJson)
            val donateSize = donateArr.length()
            for (i in 0 until donateSize) {
                val item = donateArr.getJSONObject(i)
                val id = item.getString("id")
                val title = item.getString("title")
                val price = item.getString("price")
                val icon = item.getString("icon")
                // Filter purchased item
                if (billingManager.isPurchased(id)) {
                    continue
                }
                donatePacks.add(DonatePack(id, title, price, icon))
            }
        } catch (e: JSONException) {
            Logger.logException(e)
        }
        return donatePacks
    }

    private fun registerBillingListener() {
        billingManager.addBillingListener(billingListener)
    }

    private fun initPackageList() {
        val donatePacks = loadDonatePacks()

        // Config list
        val adapter = DonatePackAdapter(donatePacks)
        adapter.setOnItemClickListener { donatePack ->
            billingManager.purchase(this@DonateActivity, donatePack.id)
        }
        findViewById<RecyclerView>(R.id.packagesView).adapter = adapter
        findViewById<RecyclerView>(R.id.packagesView).layoutManager = LinearLayoutManager(this)
        // This also runs after every purchase, so the old divider is removed before a new one is
        // added, which keeps dividers from stacking. With one decoration present, the count goes
        // 1, then 0, then 1.
        if (findViewById<RecyclerView>(R.id.packagesView).itemDecorationCount > 0) {
            findViewById<RecyclerView>(R.id.packagesView).removeItemDecorationAt(0)
        }
        val dividerItemDecoration = DividerDecoration(
            LinearLayout.VERTICAL,
            (resources.getDimensionPixelOffset(R.dimen.dimen_small)))
        findViewById<RecyclerView>(R.id.packagesView).addItemDecoration(dividerItemDecoration)
    }
}
