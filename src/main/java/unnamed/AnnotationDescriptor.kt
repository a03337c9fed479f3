/*
 * Describes one annotation use in Kotlin reflection's internal descriptor model. Implementations
 * supply the argument map, the source element and the annotation type. fqName has a default getter
 * that finds the annotation class through AnnotationDescriptors and takes its qualified name, so
 * callers that need a name must handle null.
 */
package unnamed

import kotlin.reflect.jvm.internal.impl.descriptors.SourceElement
import kotlin.reflect.jvm.internal.impl.name.FqName
import kotlin.reflect.jvm.internal.impl.name.Name
import kotlin.reflect.jvm.internal.impl.resolve.constants.ConstantValue
import kotlin.reflect.jvm.internal.impl.resolve.descriptorUtil.DescriptorUtilsKt
import kotlin.reflect.jvm.internal.impl.types.KotlinType
import kotlin.reflect.jvm.internal.impl.types.error.ErrorUtils

public interface AnnotationDescriptor {
    public val fqName: FqName?
        get() {
            // Error classes have no usable name
            val descriptor = AnnotationDescriptors.getAnnotationClass(this)?.takeUnless { ErrorUtils.isError(it) }
            // Null when getAnnotationClass finds nothing or finds an error class.
            return descriptor?.let { DescriptorUtilsKt.fqNameOrNull(it) }
        }

    public val allValueArguments: Map<Name, ConstantValue<*>>
    public val source: SourceElement
    public val type: KotlinType
}
