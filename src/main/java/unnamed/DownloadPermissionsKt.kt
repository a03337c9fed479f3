package unnamed

import android.Manifest

import androidx.core.app.ActivityCompat

import xyz.pridatra.esp.anime.model.LinkPlay
import xyz.pridatra.esp.anime.view.DownloaderActivity

val storagePermissions get(): Array<String> = STORAGE_PERMISSIONS
private val STORAGE_PERMISSIONS = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)

/**
 * Holds the download to run once storage permission is granted; it is cleared after every result
 * for that request code.
 */
private var pendingStorageAction: yz0? = null

fun DownloaderActivity.downloadWithStoragePermission(linkPlay: LinkPlay) {
    if (ti2.b(this, *storagePermissions)) {
        downloadLink(linkPlay)
    } else {
        pendingStorageAction = DownloadLinkPermissionRequest(this, linkPlay)
        when {
            // When ti2.d holds, requestStoragePermission gets the pending action; otherwise the
            // system prompt is shown directly.
            ti2.d(this, *storagePermissions) -> pendingStorageAction?.let { requestStoragePermission(it) }
            else -> ActivityCompat.requestPermissions(this, storagePermissions, STORAGE_PERMISSION_REQUEST_CODE)
        }
    }
}

val mediaPermissions get(): Array<String> = MEDIA_PERMISSIONS
private val MEDIA_PERMISSIONS = arrayOf(Manifest.permission.READ_MEDIA_VIDEO)

private var pendingMediaAction: yz0? = null

fun DownloaderActivity.downloadWithMediaPermission(linkPlay: LinkPlay) {
    if (ti2.b(this, *mediaPermissions)) {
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
 * Only the two codes below are handled; any other code is ignored and leaves both pending actions
 * in place.
 */
fun DownloaderActivity.onPermissionResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        STORAGE_PERMISSION_REQUEST_CODE -> {
            if (ti2.f(*grantResults)) {
                // The pending download runs only when ti2.f accepts the grant results.
                pendingStorageAction?.b()
            } else if (!ti2.d(this, *storagePermissions)) {
                // After a denial, ti2.d decides between onLoadEmpty and the permission dialog.
                onLoadEmpty()
            } else {
                showPermissionDialog()
            }
            // Cleared whatever the outcome, so a later result cannot run the same download again.
            pendingStorageAction = null
        }

        MEDIA_PERMISSION_REQUEST_CODE -> {
            if (ti2.f(*grantResults)) {
                pendingMediaAction?.b()
            }
            // A media denial just drops the pending download, with no dialog.
            pendingMediaAction = null
        }
    }
}

/**
 * These must stay distinct; onPermissionResult tells the storage and media flows apart by them.
 */
private const val STORAGE_PERMISSION_REQUEST_CODE = 0
private const val MEDIA_PERMISSION_REQUEST_CODE = 1
