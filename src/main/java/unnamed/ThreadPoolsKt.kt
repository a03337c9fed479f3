/*
 * Builds coroutine dispatchers over scheduled thread pools of daemon threads, named through a
 * counter shared by each pool's thread factory.
 */
package unnamed

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

fun newNamedScheduledPool(
    nThreads: Int,
    name: String
): ExecutorCoroutineDispatcher {
    if (nThreads < 1) {
        throw IllegalArgumentException("Expected at least one thread, but $nThreads specified")
    }
    // One counter per pool, so threads are named name-1, name-2 and so on; a single-thread pool
    // uses the bare name.
    val threadNo = AtomicInteger()
    return Executors.newScheduledThreadPool(nThreads) { r ->
        newNamedThread(nThreads, name, threadNo, r)
    }.asCoroutineDispatcher()
}

fun newNamedThread(
    nThreads: Int,
    name: String,
    threadNo: AtomicInteger,
    r: Runnable
): Thread {
    val threadName = if (nThreads == 1) name else name + "-" + threadNo.incrementAndGet()
    // Daemon threads do not keep the JVM alive.
    return Thread(r, threadName).apply { isDaemon = true }
}

fun newSingleThreadDispatcher(name: String): ExecutorCoroutineDispatcher = newNamedScheduledPool(1, name)
