/*
 * Keeps one collector's slot of a state flow as a lock-free state in _state: null is free, the
 * none marker is taken and idle, the pending marker is an unconsumed update, and anything else is
 * a parked continuation. accepts claims the slot and createCollectors frees it; in between,
 * awaitValue parks, wakeUp signals and consumeSignal polls, all through STATE_UPDATER.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

class StateFlowSlot : FlowHandler<StateFlowImpl<*>>() {
    @Volatile private var _state: Any? = null

    override fun accepts(flow: StateFlowImpl<*>): Boolean {
        if (_state !== null) return false
        _state = SlotMarkers.none()
        return true
    }

    suspend fun awaitValue(): Unit = suspendCancellableCoroutine sc@ { cont ->
        // park the continuation unless a signal is already pending
        if (STATE_UPDATER.compareAndSet(this, SlotMarkers.none(), cont)) return@sc
        // Reached when the state was not none, for example pending after an update, so the
        // collector resumes at once instead of parking.
        cont.resume(Unit)
    }

    override fun createCollectors(flow: StateFlowImpl<*>): Array<Continuation<Unit>?> {
        _state = null
        return EmptyContinuations.EMPTY
    }

    fun wakeUp() {
        loop@while (true) { // lock-free loop
            val state = _state // atomic read volatile var
            when {
                state === null -> break@loop // slot is free now
                state === SlotMarkers.pending() -> break@loop // already woken up
                state === SlotMarkers.none() -> { // no waiters
                    if (STATE_UPDATER.compareAndSet(this, state, SlotMarkers.pending())) // privately mark as updated
                        break@loop
                }
                else -> { // waiter
                    if (STATE_UPDATER.compareAndSet(this, state, SlotMarkers.none())) { // mark as updated
                        @Suppress("UNCHECKED_CAST")
                        val cont = state as CancellableContinuation<Unit> // type assert
                        cont.resume(Unit)
                        break@loop
                    }
                }
            }
        }
    }

    /**
     * True only if an update was pending; the state is reset to none either way, and !! throws if
     * the slot was free.
     */
    fun consumeSignal(): Boolean =
        STATE_UPDATER.getAndSet(this, SlotMarkers.none())!! === SlotMarkers.pending()

    companion object {
        @JvmStatic
        val STATE_UPDATER = AtomicReferenceFieldUpdater.newUpdater(StateFlowSlot::class.java, Any::class.java, "_state")
    }
}
