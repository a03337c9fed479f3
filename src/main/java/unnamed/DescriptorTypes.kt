package unnamed

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.name.FqName

/*
 * The descriptor and type names that the kotlin-reflect/compiler fragments of this package
 * (AnnotationList, AnnotationDescriptor, DescriptorScopeProvider, DescriptorUtils, ModifiableDescriptor,
 * OriginalDescriptor, NullabilityStateProvider, TypeIntersectionsKt, TypeNode, TypeRefinerUtils,
 * TypeSystemDelegates, TypedProvider, DelegatedProperty, PackageViewFactory, TypedDescriptor) name
 * and no library offers. Nothing calls those fragments, so the helpers that would need a whole
 * type system behind them throw.
 */

interface AnnotationContainer : Iterable<AnnotationDescriptor> {
    val isEmpty: Boolean
}

interface DeclarationDescriptor
interface MemberDescriptor
interface DescriptorVisibility
interface KotlinType
interface TypeSystemContext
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

class Key<T>(name: String)

class ServiceKey<T>(name: String)

class NullabilityAnnotationStatesImpl<out T : Any>(private val states: Map<FqName, T>) : NullabilityStateProvider<T> {
    override fun get(fqName: FqName): T? = states[fqName]
}

interface dp3
interface l53 : dp3
interface xq0 : dp3 {
    fun P0(): l53
}

object og1 {
    fun a(type: dp3): Boolean = throw UnsupportedOperationException()
}

object yd0 {
    fun a(type: xq0): Boolean = throw UnsupportedOperationException()
}

object cr0 {
    fun d(type: dp3): l53 = throw UnsupportedOperationException()
}

object tg0 {
    fun j(message: String): dp3 = throw UnsupportedOperationException()
}

object TypeIntersector {
    val a: TypeIntersector get() = this
    fun c(types: List<l53>): l53 = throw UnsupportedOperationException()
}

object KotlinTypeFactory {
    fun d(lowerBound: l53, upperBound: l53): dp3 = throw UnsupportedOperationException()
}

object DescriptorUtilsKt {
    fun getAnnotationClass(annotation: AnnotationDescriptor): ClassDescriptor? = throw UnsupportedOperationException()
}
