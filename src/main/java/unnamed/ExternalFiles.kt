/*
 * Context property giving the app's top-level external files directory, or null if unavailable.
 */
package unnamed

import android.content.Context
import java.io.File

val Context.externalFilesDir: File?
    get() = getExternalFilesDir(null)
