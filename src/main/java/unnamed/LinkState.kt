/*
 * Both methods have empty bodies, so calling them changes nothing.
 */
package unnamed

/**
 * Marks when links of the current episode have arrived; nothing reads the mark.
 */
class LinkState {
    fun markLoaded() {
    }

    fun reset() {
    }
}
