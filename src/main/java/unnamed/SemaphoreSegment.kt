package unnamed

import java.util.concurrent.atomic.AtomicReferenceArray

import kotlin.coroutines.CoroutineContext


/**
 * Segment whose cell count is set by SemaphoreKt.f(); slots and n both read it, so they always
 * agree.
 */
class SemaphoreSegment(id: Long, prev: SemaphoreSegment?, pointers: Int) :
        iz2<SemaphoreSegment>(id, prev, pointers) {
    val slots = AtomicReferenceArray<Any?>(SemaphoreKt.f())

    override val n: Int get() = SemaphoreKt.f()

    override fun o(index: Int, cause: Throwable?, context: CoroutineContext) {
        // A cancelled cell is overwritten with the SemaphoreKt.c() marker before p() runs.
        slots.set(index, SemaphoreKt.c())
        p()
    }

    override fun toString(): String = "SemaphoreSegment[id=$c, hashCode=${hashCode()}]"
}
