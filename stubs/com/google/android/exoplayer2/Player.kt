// Stand-in for ExoPlayer 2's Player (not served by any registry): only the playback state constants.
package com.google.android.exoplayer2

interface Player {
    companion object {
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
    }
}
