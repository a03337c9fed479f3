/*
 * Runs the notification permission flow for MainActivity with PermissionsDispatcher helpers and
 * MaterialDialogs. Every system request uses one request code, so the activity must pass its
 * onRequestPermissionsResult calls here for the flow to continue. After a denial,
 * shouldShowRequestPermissionRationale alone decides between the retry dialog and the settings
 * dialog.
 */
package unnamed

import android.Manifest
import androidx.core.app.ActivityCompat
import com.afollestad.materialdialogs.MaterialDialog
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.PermissionUtils
import xyz.pridatra.esp.anime.R
import xyz.pridatra.esp.anime.view.home.DismissDialogAction
import xyz.pridatra.esp.anime.view.home.MainActivity
import xyz.pridatra.esp.anime.view.home.OpenAppSettingsAction
import xyz.pridatra.esp.anime.view.home.PostNotificationsRetryAction

/**
 * The POST_NOTIFICATIONS request of MainActivity, in PermissionsDispatcher's form: granted goes to
 * onPostNotificationsGranted, a needed rationale to processRequest, and a refusal to a dialog that
 * offers to ask again or, once the system no longer asks, to open the app's settings.
 */
object NotificationPermission {
    /**
     * Results carrying any other code are ignored below, so this value must not clash with the
     * activity's other request codes.
     */
    const val REQUEST_POST_NOTIFICATIONS = 7
    private val PERMISSION_POST_NOTIFICATIONS = arrayOf(Manifest.permission.POST_NOTIFICATIONS)

    fun requestPostNotifications(activity: MainActivity) {
        if (PermissionUtils.hasSelfPermissions(activity, *PERMISSION_POST_NOTIFICATIONS)) {
            activity.onPostNotificationsGranted()
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, *PERMISSION_POST_NOTIFICATIONS)) {
            // No system prompt yet: the request goes to activity.processRequest, and the prompt
            // appears only when proceed is called on it.
            activity.processRequest(PostNotificationsRequest(activity))
        } else {
            ActivityCompat.requestPermissions(activity, PERMISSION_POST_NOTIFICATIONS, REQUEST_POST_NOTIFICATIONS)
        }
    }

    fun onRequestPermissionsResult(activity: MainActivity, requestCode: Int, grantResults: IntArray) {
        if (requestCode != REQUEST_POST_NOTIFICATIONS) return
        // verifyPermissions needs every entry granted, and an empty array counts as denied.
        if (PermissionUtils.verifyPermissions(*grantResults)) {
            activity.onPostNotificationsGranted()
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, *PERMISSION_POST_NOTIFICATIONS)) {
            MaterialDialog(activity).show {
                message(R.string.notification_permission_rationale)
                positiveButton(R.string.notification_retry, click = PostNotificationsRetryAction(activity))
                negativeButton(R.string.notification_not_now, click = DismissDialogAction)
            }
        } else {
            MaterialDialog(activity).show {
                message(R.string.notification_permission_denied)
                positiveButton(R.string.notification_settings, click = OpenAppSettingsAction(activity))
                negativeButton(R.string.notification_not_now, click = DismissDialogAction)
            }
        }
    }

    private class PostNotificationsRequest(private val activity: MainActivity) : PermissionRequest {
        override fun proceed() {
            ActivityCompat.requestPermissions(activity, PERMISSION_POST_NOTIFICATIONS, REQUEST_POST_NOTIFICATIONS)
        }

        /**
         * Cancel does nothing, so declining the rationale leaves the permission unrequested with
         * no callback to the activity.
         */
        override fun cancel() {}
    }
}
