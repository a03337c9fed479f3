package unnamed

import java.util.Collection

/**
 * Supplies function, property and supertype members of a scope; the add methods fill the given
 * result collections.
 */
interface DescriptorScopeProvider {
    fun getFunctionNames(context: ScopeContext): List<Name?>
    fun addFunctions(context: ScopeContext, name: Name?, result: Collection<kotlin.reflect.jvm.internal.impl.descriptors.e?>)
    fun addSupertypes(context: ScopeContext, result: List<Supertype>)
    fun addProperties(context: ScopeContext, name: Name, result: Collection<kotlin.reflect.jvm.internal.impl.descriptors.e>)
    fun getPropertyNames(context: ScopeContext): List<Name>

    companion object {
        // One shared EmptyScope with no entries.
        val empty: EmptyScope
            get() = EMPTY

        private val EMPTY: EmptyScope = EmptyScope(emptyList())
    }
}
