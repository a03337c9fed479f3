/*
 * Returns only the folder's path; it does not create the folder.
 */
package unnamed

import android.content.Context
import android.os.Environment
import java.io.File

object StorageUtils {
    /**
     * The folder DownloadManager saves into: AnimeOnline in the public Downloads folder.
     */
    fun getDownloadPath(context: Context): String =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "AnimeOnline").absolutePath
}
