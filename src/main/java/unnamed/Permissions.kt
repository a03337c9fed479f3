/*
 * Picks the permission set by SDK_INT at call time; TIRAMISU is API 33.
 */
package unnamed

import android.os.Build

/**
 * The permissions the downloads list needs to read the download folder: the media permission from
 * Android 13 on, storage before it.
 */
object Permissions {
    fun required(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) mediaPermissions else storagePermissions
}
