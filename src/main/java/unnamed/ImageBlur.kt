/*
 * Blurs in two passes over one ARGB int array, rows then columns, each writing its averages back
 * in place. The result is a new mutable ARGB_8888 copy; the input bitmap is left unchanged.
 */
package unnamed

import android.graphics.Bitmap

/**
 * Box blur: each pixel becomes the mean of the pixels within radius along the row, then along the
 * column, which is close to a Gaussian blur of the same radius.
 */
object ImageBlur {
    fun process(bitmap: Bitmap, radius: Int): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        blurPass(pixels, width, height, radius, 1, width)
        blurPass(pixels, height, width, radius, width, 1)
        val result = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        result.setPixels(pixels, 0, width, 0, 0, width, height)
        return result
    }

    /** Blurs [lines] lines of [length] pixels; [step] moves along a line, [lineStep] to the next. */
    private fun blurPass(pixels: IntArray, length: Int, lines: Int, radius: Int, step: Int, lineStep: Int) {
        val line = IntArray(length)
        for (l in 0 until lines) {
            val start = l * lineStep
            // The line is copied out first so each average reads the pass's input, not pixels
            // already overwritten earlier in this line.
            for (i in 0 until length) line[i] = pixels[start + i * step]
            for (i in 0 until length) {
                val from = maxOf(0, i - radius)
                val to = minOf(length - 1, i + radius)
                var a = 0; var r = 0; var g = 0; var b = 0
                for (j in from..to) {
                    val c = line[j]
                    // ushr keeps alpha in 0..255; shr would sign-extend it to a negative value for
                    // alpha above 127.
                    a += c ushr 24; r += (c shr 16) and 0xFF; g += (c shr 8) and 0xFF; b += c and 0xFF
                }
                // n shrinks at the edges: radius 2 at i = 0 averages indexes 0..2, so n = 3, not
                // 5.
                val n = to - from + 1
                pixels[start + i * step] = ((a / n) shl 24) or ((r / n) shl 16) or ((g / n) shl 8) or (b / n)
            }
        }
    }
}
