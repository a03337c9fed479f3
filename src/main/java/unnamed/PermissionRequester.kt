package unnamed

import java.lang.ref.WeakReference
import permissions.dispatcher.PermissionRequest
import xyz.pridatra.esp.anime.view.home.DownloadManagerFragment

class PermissionRequester internal constructor(target: DownloadManagerFragment): PermissionRequest {
    /**
     * A weak reference lets the fragment be collected; proceed() then does nothing.
     */
    private val fragmentRef = WeakReference<DownloadManagerFragment>(target)

    override fun proceed() {
        val fragment = fragmentRef.get() ?: return
        // Request code 0 identifies this request in the permission result callback.
        fragment.requestPermissions(Permissions.required(), 0)
    }

    // A refusal leaves the list as it is.
    override fun cancel() {}
}
