/*
 * Puts downloads from DownloaderActivity behind runtime permissions: write-external-storage for
 * downloadLink and read-media-video for downloadLinkScoped. Each entry point downloads at once
 * when the permission is already held. Otherwise it stores a pending GrantableRequest in a
 * file-level variable and asks the system. onPermissionResult later runs or drops that request,
 * chosen by request code. Only one pending request of each kind is kept, so a second call before
 * the result replaces the first.
 */
package unnamed

import android.Manifest
import android.annotation.SuppressLint

import androidx.core.app.ActivityCompat
import java.lang.ref.WeakReference
import permissions.dispatcher.GrantableRequest
import permissions.dispatcher.PermissionUtils

import xyz.pridatra.esp.anime.model.LinkPlay
import xyz.pridatra.esp.anime.view.DownloaderActivity

val storagePermissions get(): Array<String> = STORAGE_PERMISSIONS
private val STORAGE_PERMISSIONS = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)

/**
 * Set just before the storage request and cleared after its result, whatever the outcome.
 */
private var pendingStorageAction: GrantableRequest? = null

fun DownloaderActivity.downloadWithStoragePermission(linkPlay: LinkPlay) {
    if (PermissionUtils.hasSelfPermissions(this, *storagePermissions)) {
        downloadLink(linkPlay)
    } else {
        // Stored before either branch, so both the rationale path, which passes it to
        // requestStoragePermission, and the later grant in onPermissionResult can reach it.
        pendingStorageAction = DownloadLinkPermissionRequest(this, linkPlay)
        when {
            // When shouldShowRequestPermissionRationale holds, requestStoragePermission gets the pending action; otherwise the
            // system prompt is shown directly.
            PermissionUtils.shouldShowRequestPermissionRationale(this, *storagePermissions) -> pendingStorageAction?.let { requestStoragePermission(it) }
            else -> ActivityCompat.requestPermissions(this, storagePermissions, STORAGE_PERMISSION_REQUEST_CODE)
        }
    }
}

val mediaPermissions get(): Array<String> = MEDIA_PERMISSIONS
private val MEDIA_PERMISSIONS = arrayOf(Manifest.permission.READ_MEDIA_VIDEO)

private var pendingMediaAction: GrantableRequest? = null

fun DownloaderActivity.downloadWithMediaPermission(linkPlay: LinkPlay) {
    if (PermissionUtils.hasSelfPermissions(this, *mediaPermissions)) {
        downloadLinkScoped(linkPlay)
    } else {
        pendingMediaAction = DownloadLinkScopedPermissionRequest(this, linkPlay)
        ActivityCompat.requestPermissions(
            this,
            mediaPermissions,
            MEDIA_PERMISSION_REQUEST_CODE,
        )
    }
}

/**
 * Request codes 0 and 1 select which pending action is handled; any other code is ignored.
 */
fun DownloaderActivity.onPermissionResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        STORAGE_PERMISSION_REQUEST_CODE -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                // The pending download runs only when verifyPermissions accepts the grant results.
                pendingStorageAction?.grant()
            } else if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *storagePermissions)) {
                // After a denial, shouldShowRequestPermissionRationale decides between onLoadEmpty and the permission dialog.
                onLoadEmpty()
            } else {
                showPermissionDialog()
            }
            // Cleared on every outcome, so a later result cannot rerun an old download.
            pendingStorageAction = null
        }

        MEDIA_PERMISSION_REQUEST_CODE -> {
            // Unlike the storage branch, a failed verifyPermissions here has no fallback.
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                pendingMediaAction?.grant()
            }
            pendingMediaAction = null
        }
    }
}

private const val STORAGE_PERMISSION_REQUEST_CODE = 0
private const val MEDIA_PERMISSION_REQUEST_CODE = 1

/**
 * The storage download waiting for its permission: proceed asks for it, grant runs the download and
 * cancel shows the permission dialog.
 */
private class DownloadLinkPermissionRequest(target: DownloaderActivity, private val linkPlay: LinkPlay) : GrantableRequest {
    /**
     * Weak, so a pending request does not keep the activity alive; once the reference is cleared,
     * proceed, cancel and grant all do nothing.
     */
    private val weakTarget = WeakReference(target)

    override fun proceed() {
        val target = weakTarget.get() ?: return
        ActivityCompat.requestPermissions(target, storagePermissions, STORAGE_PERMISSION_REQUEST_CODE)
    }

    override fun cancel() {
        weakTarget.get()?.showPermissionDialog()
    }

    override fun grant() {
        weakTarget.get()?.downloadLink(linkPlay)
    }
}

/**
 * The same for the media permission of Android 13 and later; a denial drops the download.
 */
private class DownloadLinkScopedPermissionRequest(target: DownloaderActivity, private val linkPlay: LinkPlay) : GrantableRequest {
    private val weakTarget = WeakReference(target)

    override fun proceed() {
        val target = weakTarget.get() ?: return
        ActivityCompat.requestPermissions(target, mediaPermissions, MEDIA_PERMISSION_REQUEST_CODE)
    }

    override fun cancel() {}

    @SuppressLint("NewApi")
    override fun grant() {
        weakTarget.get()?.downloadLinkScoped(linkPlay)
    }
}
