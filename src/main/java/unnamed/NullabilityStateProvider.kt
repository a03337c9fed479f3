/*
 * Looks up a nullability state by fully qualified name; the shared default provider is built from
 * an empty map.
 */
package unnamed

import kotlin.reflect.jvm.internal.impl.name.FqName

public interface NullabilityStateProvider<out T : Any> {
    public fun get(fqName: FqName): T?

    public companion object {
        private val DEFAULT_STATES: NullabilityStateProvider<Nothing> = NullabilityAnnotationStatesImpl(emptyMap())
        public fun getDefaultStates(): NullabilityStateProvider<Nothing> = DEFAULT_STATES
    }
}
