package unnamed

import java.lang.ref.WeakReference
import xyz.pridatra.esp.anime.view.home.DownloadManagerFragment

class PermissionRequester internal constructor(target: DownloadManagerFragment): si2 {
    /**
     * A weak reference lets the fragment be collected; a() then does nothing.
     */
    private val fragmentRef = WeakReference<DownloadManagerFragment>(target)

    override fun a() {
        val fragment = fragmentRef.get() ?: return
        // Request code 0 identifies this request in the permission result callback.
        fragment.requestPermissions(Permissions.required(), 0)
    }
}
