package unnamed

import com.devbrackets.android.exomedia.listener.OnCompletionListener
import com.devbrackets.android.exomedia.listener.OnPreparedListener

/**
 * Told when the video view has prepared its media and when playback reached the end.
 */
interface PlaybackListener : OnPreparedListener, OnCompletionListener
