/*
 * Continuation with an empty context that ignores whatever result or exception it is resumed with.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

object EmptyContinuation : Continuation<Any> {
    private val emptyContext: CoroutineContext = EmptyCoroutineContext

    override val context: CoroutineContext
        get() = emptyContext

    override fun resumeWith(result: Result<Any>) {
    }
}
