package unnamed

import com.devbrackets.android.exomedia.listener.OnBufferUpdateListener

/**
 * The player's buffer listener.
 */
interface BufferUpdateListener : OnBufferUpdateListener
