/*
 * Turns touches on the video into tap, volume, brightness and seek gestures. The owner passes
 * every MotionEvent to handleTouch, which feeds the GestureDetector. On finger up or cancel,
 * handleTouch commits a pending seek and clears the gesture state. The first scroll of a gesture
 * fixes its kind and records the starting volume and brightness. Later scrolls compute from those
 * values and the total finger travel since the down event, not from per-event steps.
 */
package xyz.pridatra.esp.anime.view.widget

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.view.GestureDetector
import android.view.MotionEvent
import com.devbrackets.android.exomedia.ui.widget.VideoView
import unnamed.VideoGestureListener
import kotlin.math.abs

/**
 * Touch gestures on the video: a tap toggles the controls; a vertical swipe on the right half sets
 * the volume and on the left half the window brightness; a horizontal swipe previews a seek (up to
 * 90 s across the whole width) and seeks there when the finger is lifted.
 */
class HandleGesturePlayer(
    private val activity: Activity,
    private val videoView: VideoView,
    private val listener: Listener,
) {
    interface Listener : VideoGestureListener {
        fun onTapToggleControls()
    }

    private enum class Swipe { NONE, VOLUME, BRIGHTNESS, SEEK }

    private val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var swipe = Swipe.NONE
    private var startVolume = 0
    private var startBrightness = 0f
    /**
     * Milliseconds to add to the position on release. SEEK scrolls set it, and every up or cancel
     * clears it.
     */
    private var seekOffset = 0L

    private val detector = GestureDetector(activity, object : GestureDetector.SimpleOnGestureListener() {
        // GestureDetector delivers the later scroll and tap events only if onDown returns true.
        override fun onDown(e: MotionEvent) = true

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            listener.onTapToggleControls()
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (e1 == null) return false
            val dx = e2.x - e1.x
            // Screen y grows downward, so dy is positive for an upward swipe, which raises volume
            // or brightness.
            val dy = e1.y - e2.y
            if (swipe == Swipe.NONE) {
                swipe = when {
                    // A tie goes to vertical: a swipe counts as a seek only when its horizontal
                    // travel is strictly larger.
                    abs(dx) > abs(dy) -> Swipe.SEEK
                    e1.x > videoView.width / 2 -> Swipe.VOLUME
                    else -> Swipe.BRIGHTNESS
                }
                startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                // A negative screenBrightness means the window follows the system setting, and 0.5
                // is used as the start in that case.
                startBrightness = activity.window.attributes.screenBrightness.takeIf { it >= 0 } ?: 0.5f
            }
            // Guards the divisions below against a view that has not been laid out yet.
            val height = videoView.height.coerceAtLeast(1)
            when (swipe) {
                Swipe.VOLUME -> {
                    val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                    // A swipe over the full height changes the volume by max steps. With max 15,
                    // start 5 and an upward half-height swipe, the result is 5 + 7.5 = 12.5,
                    // truncated to 12.
                    val volume = (startVolume + dy / height * max).toInt().coerceIn(0, max)
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
                    listener.showVolumeSwipe(volume)
                }
                Swipe.BRIGHTNESS -> {
                    // A swipe over the full height covers the whole 0..1 range. The lower bound
                    // keeps the brightness above 0.
                    val brightness = (startBrightness + dy / height).coerceIn(0.01f, 1f)
                    activity.window.attributes = activity.window.attributes.also { it.screenBrightness = brightness }
                    listener.showBrightnessSwipe((brightness * 100).toInt())
                }
                Swipe.SEEK -> {
                    val position = videoView.getCurrentPosition()
                    // The full width maps to 90,000 ms, so a rightward swipe over a third of the
                    // width gives 30,000. The clamp keeps position plus offset between 0 and the
                    // duration.
                    seekOffset = (dx / videoView.width.coerceAtLeast(1) * 90_000).toLong()
                        .coerceIn(-position, (videoView.getDuration() - position).coerceAtLeast(0))
                    listener.onSeekPreview(seekOffset, (position + seekOffset).toInt())
                }
                Swipe.NONE -> {}
            }
            return true
        }
    })

    fun handleTouch(event: MotionEvent): Boolean {
        val handled = detector.onTouchEvent(event)
        // This runs after the detector has seen the event, so a final scroll in the same event
        // still uses the current swipe kind.
        if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            if (swipe == Swipe.SEEK) {
                videoView.seekTo(videoView.getCurrentPosition() + seekOffset)
                listener.hideSeekPreview()
            }
            swipe = Swipe.NONE
            seekOffset = 0
        }
        return handled
    }
}
