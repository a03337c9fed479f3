/*
 * Dialog action that asks for the post-notifications permission again through
 * NotificationPermission, for the activity it was built with.
 */
package xyz.pridatra.esp.anime.view.home

import com.afollestad.materialdialogs.MaterialDialog
import unnamed.NotificationPermission

internal class PostNotificationsRetryAction(private val activity: MainActivity) : (MaterialDialog) -> Unit {
    override fun invoke(dialog: MaterialDialog) {
        NotificationPermission.requestPostNotifications(activity)
    }
}
