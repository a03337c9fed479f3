/*
 * Blurs a bitmap by first shrinking it to 30% per side (1000x500 becomes 300x150, unfiltered) and
 * blurring that copy; any exception is logged and a bundled fallback image returned.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlin.math.roundToInt
import xyz.pridatra.esp.anime.R

fun Bitmap.blurBitmap(context: Context): Bitmap {
    return try {
        val roughBitmap = Bitmap.createScaledBitmap(
            this, (this.width * 0.3f).roundToInt(), (this.height * 0.3f).roundToInt(), false
        )
        ImageBlur.process(roughBitmap, 25)
    } catch (e: Exception) {
        Logger.logException(e)
        BitmapFactory.decodeResource(context.resources, R.drawable.default_blur)
    }
}
