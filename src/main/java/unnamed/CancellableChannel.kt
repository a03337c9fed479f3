/*
 * Receive channel that forwards cancellation to the wrapped channel and sends handler failures to
 * the coroutine exception handler.
 */
package unnamed

import java.util.concurrent.CancellationException
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.handleCoroutineException

open class CancellableChannel<E> : BaseChannel<E>, ReceiveChannel<E> {
    protected constructor() : super(null, null, false, false)

    override fun cancelInternal(cause: Throwable?) {
        var origin: CancellationException? = null
        if (cause != null) {
            // A cause that is not already a CancellationException is wrapped in one naming this
            // class; a null cause stays null.
            origin = cause as? CancellationException ?: run {
                kotlinx.coroutines.CancellationException("${simpleClassName(this)} was cancelled", cause)
            }
        }
        channel.cancel(origin)
    }

    /**
     * Reports the failure to the context's handler, or the global one if there is none, then
     * always claims it handled.
     */
    @OptIn(InternalCoroutinesApi::class)
    override fun handleException(exception: Throwable): Boolean {
        handleCoroutineException(context, exception)
        /** handled. */
        return true
    }
}
