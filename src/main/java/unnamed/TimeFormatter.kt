/*
 * Formats a playback time: 3,725,000 ms is 1 h 2 min 5 s, giving "1:02:05", and 65,000 ms gives
 * "1:05".
 */
package unnamed

import java.util.Locale

object TimeFormatter {
    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on.
     */
    fun format(ms: Long): String {
        val seconds = ms / 1000
        val h = seconds / 3600
        val m = seconds / 60 % 60
        val s = seconds % 60
        return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s)
        else String.format(Locale.US, "%d:%02d", m, s)
    }
}
