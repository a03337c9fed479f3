/*
 * Reads device facts afresh on every call, with nothing cached: display density, television UI
 * mode, the platform's bar heights and whether the active network is mobile.
 */
package unnamed

import android.content.Context
import android.content.res.Configuration
import android.net.ConnectivityManager

object DeviceUtils {

    /**
     * No rounding: 16 dp at density 2.75 gives 44.0 px.
     */
    fun dpToPx(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density

    /**
     * The one TV rule: the UI mode type is television.
     */
    fun isTv(context: Context): Boolean =
        context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION

    fun isTelevision(context: Context): Boolean = isTv(context)

    fun getStatusBarHeight(context: Context): Int = systemDimen(context, "status_bar_height")

    /**
     * 0 on devices without a navigation bar height.
     */
    fun getNavigationBarHeight(context: Context): Int = systemDimen(context, "navigation_bar_height")

    private fun systemDimen(context: Context, name: String): Int {
        val id = context.resources.getIdentifier(name, "dimen", "android")
        // getIdentifier returns 0 when the platform has no dimen of that name, so either bar
        // height falls back to 0 instead of throwing.
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    fun isOnMobileData(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the left side is null, which never equals TYPE_MOBILE, so the
        // result is false.
        return manager.activeNetworkInfo?.type == ConnectivityManager.TYPE_MOBILE
    }
}
