/*
 * Gives the screens two shared helpers: setting the status bar color and a playback speed picker.
 */
package xyz.pridatra.esp.anime.view

import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import xyz.pridatra.esp.anime.R

/**
 * Base of the app's screens.
 */
open class BaseActivity : AppCompatActivity() {

    fun applyStatusBarColor(color: Int) {
        window.statusBarColor = color
    }

    /**
     * Lists the playback speeds with the current one checked; a tap closes the dialog and hands
     * the chosen speed to onSelected.
     */
    fun showChooseSpeedDialog(current: Float, onSelected: (Float) -> Unit) {
        // Labels come from Float.toString, so 1f shows as "1.0X". A current speed not in the list
        // gives -1, which leaves no item checked.
        val speeds = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)
        MaterialDialog(this).show {
            title(R.string.playback_speed)
            listItemsSingleChoice(
                items = speeds.map { "${it}X" },
                initialSelection = speeds.indexOf(current)
            ) { _, index, _ ->
                onSelected(speeds[index])
            }
        }
    }
}
