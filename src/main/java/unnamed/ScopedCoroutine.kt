/*
 * Coroutine whose unhandled job exceptions go to handleCoroutineException with its context;
 * returning true marks each one handled.
 */
package unnamed

import kotlin.coroutines.CoroutineContext

@OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)
open class ScopedCoroutine(
    parentContext: CoroutineContext,
    active: Boolean,
) : kotlinx.coroutines.AbstractCoroutine<Unit>(parentContext, true, active) {
    override fun handleJobException(exception: Throwable): Boolean {
        kotlinx.coroutines.handleCoroutineException(context, exception)
        return true
    }
}
