/*
 * Callbacks driven by the player's gesture handling; hideSeekPreview ends what onSeekPreview
 * shows.
 */
package unnamed

/**
 * What the swipe gestures on the video show: the new volume or brightness, and the seek preview
 * (offset from the current position and the target position, both in ms).
 */
interface VideoGestureListener {
    fun showVolumeSwipe(volume: Int)

    fun showBrightnessSwipe(brightness: Int)

    fun onSeekPreview(timeOffset: Long, targetTime: Int)

    fun hideSeekPreview()
}
