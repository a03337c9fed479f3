/*
 * Every alias delegates to one of the two log overloads, so a change to either overload reaches
 * all spellings at once.
 */
package unnamed

import android.util.Log

/**
 * Writes to Logcat: messages at debug level under the caller's tag, caught exceptions at error
 * level with their stack trace. The other names are spellings callers use for the same two calls.
 */
object Logger {
    private const val TAG = "Logger"

    fun log(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun log(e: Exception) {
        // Uses the fixed TAG, so exception lines from every caller share one tag whatever class
        // logged them, with toString as the message.
        Log.e(TAG, e.toString(), e)
    }

    fun debug(tag: String, msg: String) = log(tag, msg)
    fun logDebug(tag: String, msg: String) = log(tag, msg)
    fun d(tag: String, msg: String) = log(tag, msg)

    fun logException(e: Exception) = log(e)
    fun logError(e: Exception) = log(e)
    fun error(e: Exception) = log(e)
    fun e(e: Exception) = log(e)
}
