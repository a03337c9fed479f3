// Stand-in for ExoMedia's OnBufferUpdateListener (not served by any registry).
package com.devbrackets.android.exomedia.listener

interface OnBufferUpdateListener {
    /** [percent] of the media is buffered, 0 to 100. */
    fun onBufferingUpdate(percent: Int)
}
