package xyz.pridatra.esp.anime.view

import android.app.Activity
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import xyz.pridatra.esp.anime.R

private val playbackSpeeds = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)

/**
 * Offers the playback speeds with [current] checked and reports the one chosen.
 */
fun Activity.showChooseSpeedDialog(current: Float, onSelected: (Float) -> Unit) {
    MaterialDialog(this).show {
        title(R.string.playback_speed)
        listItemsSingleChoice(
            items = playbackSpeeds.map { "${it}X" },
            initialSelection = playbackSpeeds.indexOf(current),
        ) { _, index, _ ->
            onSelected(playbackSpeeds[index])
        }
    }
}
