// Stand-in for ExoMedia's VideoView (not served by any registry): a plain player that decodes nothing.
// It keeps the URI and media source it is given, reports position, duration, speed and playing state,
// and calls the prepared, buffer, completion and analytics listeners as a player would.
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

    /** Length of the media in ms; nothing is decoded, so it stays 0 (unknown) unless set. */
    var durationMs = 0L
    private var prepared = false
    private var playing = false
    private var speed = 1f
    private var basePosition = 0L
    private var startedAt = 0L
    private val handler = Handler(Looper.getMainLooper())
    private var bufferUpdateListener: OnBufferUpdateListener? = null
    private var preparedListener: OnPreparedListener? = null
    private var completionListener: OnCompletionListener? = null

    fun setOnBufferUpdateListener(listener: OnBufferUpdateListener?) { bufferUpdateListener = listener }

    fun setOnPreparedListener(listener: OnPreparedListener?) { preparedListener = listener }

    fun setOnCompletionListener(listener: OnCompletionListener?) { completionListener = listener }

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
            scheduleCompletion()
        }
    }

    fun start() {
        if (playing) return
        basePosition = getCurrentPosition()
        startedAt = SystemClock.uptimeMillis()
        playing = true
        if (prepared) {
            stateChanged(Player.STATE_READY)
            scheduleCompletion()
        }
    }

    fun pause() {
        if (!playing) return
        basePosition = getCurrentPosition()
        playing = false
        handler.removeCallbacks(completion)
        if (prepared) stateChanged(Player.STATE_READY)
    }

    fun isPlaying() = playing

    fun seekTo(ms: Long) {
        basePosition = ms
        startedAt = SystemClock.uptimeMillis()
        scheduleCompletion()
    }

    fun getCurrentPosition(): Long {
        var position = basePosition
        if (playing && prepared) position += ((SystemClock.uptimeMillis() - startedAt) * speed).toLong()
        return if (durationMs > 0) minOf(position, durationMs) else position
    }

    fun getDuration() = durationMs

    fun getPlaybackSpeed() = speed

    fun setPlaybackSpeed(speed: Float): Boolean {
        basePosition = getCurrentPosition()
        startedAt = SystemClock.uptimeMillis()
        this.speed = speed
        scheduleCompletion()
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

    /** While playing media of known length, the completion listener is called when its end is reached. */
    private fun scheduleCompletion() {
        handler.removeCallbacks(completion)
        if (!playing || !prepared || durationMs <= 0) return
        handler.postDelayed(completion, ((durationMs - getCurrentPosition()) / speed).toLong())
    }

    private val completion = Runnable {
        basePosition = durationMs
        playing = false
        completionListener?.onCompletion()
    }
}
