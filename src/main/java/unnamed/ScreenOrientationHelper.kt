/*
 * Every call reopens the same private preferences file, named after the package plus
 * "_preferences" (the name Android gives default preferences), so values written elsewhere under
 * these keys are shared.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import xyz.pridatra.esp.anime.utils.ScreenOrientationPlayer

/**
 * The player settings kept in the app's default preferences: the swipe gestures for volume and
 * brightness (on unless turned off), the orientation (landscape unless set) and whether HD links
 * are preferred (on unless turned off).
 */
object ScreenOrientationHelper {
    const val KEY_VOLUME_SWIPE = "volume_swipe"
    const val KEY_BRIGHTNESS_SWIPE = "brightness_swipe"
    const val KEY_ORIENTATION = "player_orientation"
    const val KEY_HD_QUALITY = "hd_quality"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)

    fun isVolumeSwipeEnabled(context: Context) = prefs(context).getBoolean(KEY_VOLUME_SWIPE, true)

    fun isBrightnessSwipeEnabled(context: Context) = prefs(context).getBoolean(KEY_BRIGHTNESS_SWIPE, true)

    fun isHdQualityPreferred(context: Context) = prefs(context).getBoolean(KEY_HD_QUALITY, true)

    /**
     * A missing key falls back to LANDSCAPE's name; a stored string that matches no enum constant
     * makes valueOf throw IllegalArgumentException.
     */
    fun getOrientation(context: Context): ScreenOrientationPlayer =
        ScreenOrientationPlayer.valueOf(
            prefs(context).getString(KEY_ORIENTATION, null) ?: ScreenOrientationPlayer.LANDSCAPE.name
        )

    fun setOrientation(context: Context, orientation: ScreenOrientationPlayer) {
        // apply() writes to disk asynchronously, but the new value is visible to later reads at
        // once.
        prefs(context).edit().putString(KEY_ORIENTATION, orientation.name).apply()
    }
}
