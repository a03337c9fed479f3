/*
 * Forwards to PremiumActivity: launch() starts this screen from any Context, and onCreate starts
 * the premium screen and finishes at once.
 */
package xyz.pridatra.esp.anime.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import xyz.pridatra.esp.anime.view.home.PremiumActivity

/**
 * The "remove ads" button of a native ad opens this; the upgrade itself is the premium screen.
 */
class UpgradeVipActivity : AppCompatActivity() {

    companion object {
        fun launch(context: Context) {
            context.startActivity(Intent(context, UpgradeVipActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(this, PremiumActivity::class.java))
        // Finishing here means Back from the premium screen skips this empty screen.
        finish()
    }
}
