package unnamed

import java.util.Collection
import kotlin.reflect.jvm.internal.impl.descriptors.ClassConstructorDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.SimpleFunctionDescriptor
import kotlin.reflect.jvm.internal.impl.name.Name
import kotlin.reflect.jvm.internal.impl.resolve.jvm.CompositeSyntheticJavaPartsProvider

/**
 * Supplies member function, static function and constructor descriptors of a class; the add
 * methods fill the given result collections.
 */
interface DescriptorScopeProvider {
    fun getFunctionNames(context: ClassDescriptor): List<Name?>
    fun addFunctions(context: ClassDescriptor, name: Name?, result: Collection<SimpleFunctionDescriptor?>)
    fun addConstructors(context: ClassDescriptor, result: List<ClassConstructorDescriptor>)
    fun addStaticFunctions(context: ClassDescriptor, name: Name, result: Collection<SimpleFunctionDescriptor>)
    fun getStaticFunctionNames(context: ClassDescriptor): List<Name>

    companion object {
        // One shared CompositeSyntheticJavaPartsProvider with no entries.
        val empty: CompositeSyntheticJavaPartsProvider
            get() = EMPTY

        private val EMPTY: CompositeSyntheticJavaPartsProvider = CompositeSyntheticJavaPartsProvider(emptyList())
    }
}
