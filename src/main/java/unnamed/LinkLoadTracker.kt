/*
 * Measures wall-clock time with System.currentTimeMillis and writes it through Logger at debug
 * level.
 */
package unnamed

/**
 * Times how long an episode's links take to come: start when they are asked for, stop when a batch
 * arrives. Only the first batch after a start is logged.
 */
class LinkLoadTracker {
    private var startTime = 0L

    /**
     * A second start before stop replaces the timestamp, so the time counts from the latest start.
     */
    fun start() {
        startTime = System.currentTimeMillis()
    }

    fun stop() {
        if (startTime > 0) {
            Logger.log("LinkLoadTracker", "links after ${System.currentTimeMillis() - startTime} ms")
            startTime = 0L
        }
    }
}
