/*
 * Rejects parallelism below 1 with an IllegalArgumentException from require.
 */
package unnamed

inline fun requirePositiveParallelism(parallelism: Int) {
    require(parallelism >= 1) { "Expected positive parallelism level, but got $parallelism" }
}
