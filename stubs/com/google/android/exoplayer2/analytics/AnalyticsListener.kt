// Stand-in for ExoPlayer 2's AnalyticsListener (not served by any registry): the callbacks the player's
// video view reports, each with a do-nothing default.
package com.google.android.exoplayer2.analytics

import android.view.Surface
import com.google.android.exoplayer2.ExoPlaybackException

interface AnalyticsListener {
    /** When an event happened, in the elapsed-realtime clock. */
    class EventTime(realtimeMs: Long)

    fun onPlayerStateChanged(eventTime: EventTime, playWhenReady: Boolean, playbackState: Int) {}

    fun onPlayerError(eventTime: EventTime, error: ExoPlaybackException) {}

    fun onVideoSizeChanged(
        eventTime: EventTime,
        width: Int,
        height: Int,
        unappliedRotationDegrees: Int,
        pixelWidthHeightRatio: Float,
    ) {}

    fun onRenderedFirstFrame(eventTime: EventTime, surface: Surface) {}
}
