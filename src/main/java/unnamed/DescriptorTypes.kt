/*
 * Gives kotlin-reflect's internal descriptor and type classes contracts to plug into: memberless
 * marker interfaces, a few interfaces with members, one map-backed nullability lookup and two
 * helper objects. Only the lookup does real work; the two helpers throw
 * UnsupportedOperationException for any argument, an empty list included.
 */
package unnamed

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.name.FqName
import kotlin.reflect.jvm.internal.impl.types.KotlinType
import kotlin.reflect.jvm.internal.impl.types.SimpleType

/*
 * The descriptor and type names that the kotlin-reflect/compiler fragments of this package
 * (AnnotationList, AnnotationDescriptor, DescriptorUtils, ModifiableDescriptor, OriginalDescriptor,
 * NullabilityStateProvider, TypeIntersectionsKt, TypeRefinerUtils, TypedProvider, DelegatedProperty)
 * name and no library offers in a form they can use. Nothing calls those fragments, so the helpers
 * that would need a whole type system behind them throw.
 */

interface AnnotationContainer : Iterable<AnnotationDescriptor> {
    val isEmpty: Boolean
}

interface DeclarationDescriptor
interface MemberDescriptor
interface DescriptorVisibility
interface ma1
interface jc1
interface Provider<T>
interface PropertyLike<out V>
interface PropertyGetter<out V>
interface Accessor<in T, out V>

interface CandidateDescriptor : DeclarationDescriptor {
    val isHidden: Boolean
    fun source(): Any?
}

interface TypeRefiner {
    fun refineType(type: KotlinType): KotlinType
}

/**
 * Answers each lookup from the map given at construction and returns null for an FqName it lacks;
 * the map is held by reference, so later changes to a mutable map show through.
 */
class NullabilityAnnotationStatesImpl<out T : Any>(private val states: Map<FqName, T>) : NullabilityStateProvider<T> {
    override fun get(fqName: FqName): T? = states[fqName]
}

object TypeIntersector {
    fun intersectTypes(types: List<SimpleType>): SimpleType = throw UnsupportedOperationException()
}

object AnnotationDescriptors {
    fun getAnnotationClass(annotation: AnnotationDescriptor): ClassDescriptor? = throw UnsupportedOperationException()
}
