/*
 * Most of these declarations are empty markers. Behaviour lives only in BaseChannel, which
 * delegates receiving to its channel; in Segment's cell count and cancellation hook; and in
 * sentinel objects that callers compare by identity. Shared values such as the empty continuation
 * array and the default task context are single instances.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel

/*
 * The kotlinx.coroutines internals that the fragments of this package (CancellableChannel,
 * DisposeOnCancel, FlowBuilder, SemaphoreSegment, StateFlowSlot, TimedTask, ValueWrappers) name:
 * they are private or internal in the library, so they are declared here with the members used.
 */

/** A coroutine that owns a channel and receives through it. */
abstract class BaseChannel<E> private constructor(val context: CoroutineContext, val channel: Channel<E>) :
    ReceiveChannel<E> by channel {
    /**
     * A null parent context becomes EmptyCoroutineContext, and a null channel becomes a new
     * rendezvous Channel().
     */
    constructor(parentContext: CoroutineContext?, channel: Channel<E>?, initParentJob: Boolean, active: Boolean) :
        this(parentContext ?: EmptyCoroutineContext, channel ?: Channel())

    abstract fun cancelInternal(cause: Throwable?)

    abstract fun handleException(exception: Throwable): Boolean
}

/**
 * Uses the runtime class, so a subclass instance gives the subclass's name, and an anonymous class
 * gives an empty name.
 */
fun simpleClassName(value: Any): String = value::class.java.simpleName

abstract class CancelHandler {
    abstract fun invoke(cause: Throwable?)
}

interface SignalSource

interface ValueSource<T>

/**
 * A segment of cells with its id and cell count; onCancellation cancels a cell and onSlotCleaned
 * marks one cleaned.
 */
abstract class Segment<S : Segment<S>>(val id: Long, prev: S?, pointers: Int) {
    abstract val numberOfSlots: Int

    abstract fun onCancellation(index: Int, cause: Throwable?, context: CoroutineContext)

    fun onSlotCleaned() {
    }
}

/** The number of cells in a semaphore segment and the marker of a cancelled cell. */
object SemaphoreKt {
    /**
     * A private object, so a cell counts as cancelled only by identity with this instance.
     */
    private val CANCELLED = Any()

    fun segmentSize(): Int = 16

    fun cancelled(): Any = CANCELLED
}

interface StateFlowImpl<T>

object SlotMarkers {
    /**
     * NONE and PENDING are distinct private objects compared by identity, so no other value can
     * equal either one.
     */
    private val NONE = Any()
    private val PENDING = Any()

    fun none(): Any = NONE

    fun pending(): Any = PENDING
}

object EmptyContinuations {
    /**
     * One shared zero-length array, so callers that need an empty continuation array allocate
     * nothing.
     */
    val EMPTY: Array<Continuation<Unit>?> = arrayOfNulls(0)
}

interface TaskContext

object SchedulerDefaults {
    /**
     * Every access returns the same context object.
     */
    val defaultTaskContext: TaskContext = object : TaskContext {}
}

class RehashToken(name: String)

class Wrapped(value: Any?)
