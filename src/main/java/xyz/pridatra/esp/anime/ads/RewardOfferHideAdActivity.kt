/*
 * A two-button screen: one opens PremiumActivity, the other only closes.
 */
package xyz.pridatra.esp.anime.ads

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import xyz.pridatra.esp.anime.R
import xyz.pridatra.esp.anime.view.home.PremiumActivity

/**
 * The offer shown from the avatar when AppConfig enables it: ads go away with premium, which the
 * offer opens; closing it changes nothing.
 */
class RewardOfferHideAdActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reward_offer)
        findViewById<View>(R.id.btn_premium).setOnClickListener {
            startActivity(Intent(this, PremiumActivity::class.java))
            // Finished after premium starts, so Back from there returns to the screen before the
            // offer, not to the offer.
            finish()
        }
        // Closing finishes without changing anything else.
        findViewById<View>(R.id.btn_close).setOnClickListener { finish() }
    }
}
