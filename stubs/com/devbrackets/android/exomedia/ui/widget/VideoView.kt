// Stand-in for ExoMedia's VideoView (not served by any registry): a plain player that decodes nothing.
// It keeps the URI and media source it is given, reports position, speed and playing state, and calls
// the prepared, buffer and analytics listeners as a player would. The media's length stays unknown (0),
// so playback never reaches an end and the completion listener is never called.
package com.devbrackets.android.exomedia.ui.widget

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AttributeSet
import android.widget.FrameLayout
import com.devbrackets.android.exomedia.listener.OnBufferUpdateListener
import com.devbrackets.android.exomedia.listener.OnCompletionListener
import com.devbrackets.android.exomedia.listener.OnPreparedListener
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.source.MediaSource

class VideoView(context: Context, attrs: AttributeSet?) :
    FrameLayout(context, attrs) {
    var videoUri: Uri? = null
        private set
    var mediaSource: MediaSource? = null
        private set
    var analyticsListener: AnalyticsListener? = null
        private set

    private var prepared = false
    private var playing = false
    private var speed = 1f
    private var basePosition = 0L
    private var startedAt = 0L
    private val handler = Handler(Looper.getMainLooper())
    private var bufferUpdateListener: OnBufferUpdateListener? = null
    private var preparedListener: OnPreparedListener? = null

    fun setOnBufferUpdateListener(listener: OnBufferUpdateListener?) { bufferUpdateListener = listener }

    fun setOnPreparedListener(listener: OnPreparedListener?) { preparedListener = listener }

    fun setOnCompletionListener(listener: OnCompletionListener?) {}

    fun setAnalyticsListener(listener: AnalyticsListener?) { analyticsListener = listener }

    /** Replaces the media; it is reported prepared (and fully buffered) on the next main-loop turn. */
    fun setVideoURI(uri: Uri?, mediaSource: MediaSource?) {
        handler.removeCallbacksAndMessages(null)
        videoUri = uri
        this.mediaSource = mediaSource
        prepared = false
        basePosition = 0
        startedAt = SystemClock.uptimeMillis()
        if (uri == null) return
        stateChanged(Player.STATE_BUFFERING)
        handler.post {
            prepared = true
            preparedListener?.onPrepared()
            bufferUpdateListener?.onBufferingUpdate(100)
            stateChanged(Player.STATE_READY)
        }
    }

    fun start() {
        if (playing) return
        basePosition = getCurrentPosition()
        startedAt = SystemClock.uptimeMillis()
        playing = true
        if (prepared) stateChanged(Player.STATE_READY)
    }

    fun pause() {
        if (!playing) return
        basePosition = getCurrentPosition()
        playing = false
        if (prepared) stateChanged(Player.STATE_READY)
    }

    fun isPlaying() = playing

    fun seekTo(ms: Long) {
        basePosition = ms
        startedAt = SystemClock.uptimeMillis()
    }

    fun getCurrentPosition(): Long =
        if (playing && prepared) basePosition + ((SystemClock.uptimeMillis() - startedAt) * speed).toLong() else basePosition

    fun getDuration() = 0L

    fun getPlaybackSpeed() = speed

    fun setPlaybackSpeed(speed: Float): Boolean {
        basePosition = getCurrentPosition()
        startedAt = SystemClock.uptimeMillis()
        this.speed = speed
        return true
    }

    fun release() {
        handler.removeCallbacksAndMessages(null)
        playing = false
        prepared = false
        videoUri = null
        mediaSource = null
    }

    private fun stateChanged(state: Int) {
        analyticsListener?.onPlayerStateChanged(AnalyticsListener.EventTime(SystemClock.elapsedRealtime()), playing, state)
    }
}
