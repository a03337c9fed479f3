package unnamed

/**
 * Whether links of the current episode have arrived yet.
 */
class LinkState {
    var isLoaded = false
        private set

    fun markLoaded() {
        isLoaded = true
    }

    fun reset() {
        isLoaded = false
    }
}
