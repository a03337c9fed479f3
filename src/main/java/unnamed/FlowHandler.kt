/*
 * Handlers test a flow with accepts, then build its collector continuations.
 */
package unnamed

import kotlin.coroutines.Continuation

abstract class FlowHandler<in F> {
    abstract fun accepts(flow: F): Boolean
    abstract fun createCollectors(flow: F): Array<Continuation<Unit>?>
}
