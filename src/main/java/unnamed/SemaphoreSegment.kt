package unnamed

import java.util.concurrent.atomic.AtomicReferenceArray

import kotlin.coroutines.CoroutineContext


/**
 * Segment whose cell count is set by SemaphoreKt.segmentSize(); slots and numberOfSlots both read
 * it, so they always agree.
 */
class SemaphoreSegment(id: Long, prev: SemaphoreSegment?, pointers: Int) :
        Segment<SemaphoreSegment>(id, prev, pointers) {
    val slots = AtomicReferenceArray<Any?>(SemaphoreKt.segmentSize())

    override val numberOfSlots: Int get() = SemaphoreKt.segmentSize()

    override fun onCancellation(index: Int, cause: Throwable?, context: CoroutineContext) {
        // A cancelled cell is overwritten with the cancelled() marker before onSlotCleaned() runs.
        slots.set(index, SemaphoreKt.cancelled())
        onSlotCleaned()
    }

    override fun toString(): String = "SemaphoreSegment[id=$id, hashCode=${hashCode()}]"
}
