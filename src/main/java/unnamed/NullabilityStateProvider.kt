package unnamed


public interface NullabilityStateProvider<out T : Any> {
    public fun get(fqName: ku0): T?

    public companion object {
        // Typed as Nothing, so get on these default states can only ever return null.
        private val DEFAULT_STATES: NullabilityStateProvider<Nothing> = NullabilityAnnotationStatesImpl(emptyMap())
        public fun getDefaultStates(): NullabilityStateProvider<Nothing> = DEFAULT_STATES
    }
}
