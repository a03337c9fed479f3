/*
 * Dialog action that opens the system app-details settings page for the activity's package. It
 * does nothing to the dialog itself.
 */
package xyz.pridatra.esp.anime.view.home

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.afollestad.materialdialogs.MaterialDialog

internal class OpenAppSettingsAction(private val activity: MainActivity) : (MaterialDialog) -> Unit {
    override fun invoke(dialog: MaterialDialog) {
        // If no activity handles the settings intent, the exception is swallowed and nothing
        // happens.
        try {
            val intent = Intent().apply {
                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                data = Uri.fromParts("package", activity.packageName, null)
            }
            activity.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
        }
    }
}
