/*
 * Holds one shared module capability key named "KotlinTypeRefiner", used to look up a type refiner
 * provider, and applies a refiner across a collection of types.
 */
package unnamed

import kotlin.reflect.jvm.internal.impl.descriptors.ModuleCapability
import kotlin.reflect.jvm.internal.impl.types.KotlinType

object TypeRefinerUtils {
    private val typeRefinerKey: ModuleCapability<Provider<TypeRefiner>> = ModuleCapability("KotlinTypeRefiner")

    fun getTypeRefinerKey(): ModuleCapability<Provider<TypeRefiner>> = typeRefinerKey

    /**
     * The output follows the input's iteration order one to one, and an empty iterable gives an
     * empty list.
     */
    fun refineTypes(refiner: TypeRefiner, types: Iterable<KotlinType>): List<KotlinType> = types.map { refiner.refineType(it) }
}
