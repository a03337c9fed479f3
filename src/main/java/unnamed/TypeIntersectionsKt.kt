/*
 * Intersects Kotlin types: an empty list is an error, one type is returned as is, and more are
 * reduced with TypeIntersector. Each input is mapped to its lower bound while flags note error and
 * flexible inputs. A dynamic input is returned at once, any error input gives an error type, and a
 * flexible input makes the result flexible over the intersected lower and upper bounds.
 */
package unnamed

import kotlin.reflect.jvm.internal.impl.types.DynamicTypesKt
import kotlin.reflect.jvm.internal.impl.types.FlexibleType
import kotlin.reflect.jvm.internal.impl.types.FlexibleTypesKt
import kotlin.reflect.jvm.internal.impl.types.KotlinTypeFactory
import kotlin.reflect.jvm.internal.impl.types.KotlinTypeKt
import kotlin.reflect.jvm.internal.impl.types.SimpleType
import kotlin.reflect.jvm.internal.impl.types.UnwrappedType
import kotlin.reflect.jvm.internal.impl.types.error.ErrorTypeKind
import kotlin.reflect.jvm.internal.impl.types.error.ErrorUtils

public fun intersectTypes(types: List<UnwrappedType>): UnwrappedType {
    return when (types.size) {
        0 -> error("Expected some types")
        1 -> types.single()
        else -> {
            var hasErrorType = false
            var hasFlexibleType = false
            val lowerBounds = types.map {
                hasErrorType = hasErrorType || KotlinTypeKt.isError(it)
                when (it) {
                    is SimpleType -> it
                    is FlexibleType -> {
                        // This return leaves intersectTypes itself, skipping the remaining types
                        // and every later check.
                        if (DynamicTypesKt.isDynamic(it)) return it
                        hasFlexibleType = true
                        it.lowerBound
                    }
                    else -> throw NoWhenBranchMatchedException()
                }
            }
            // Checked only after the whole list is mapped, so a dynamic type later in the list
            // still wins over an earlier error type.
            if (hasErrorType) return ErrorUtils.createErrorType(ErrorTypeKind.INTERSECTION_OF_ERROR_TYPES, types.toString())
            if (!hasFlexibleType) return TypeIntersector.intersectTypes(lowerBounds)

            // With a flexible input, lower and upper bounds are intersected separately and then
            // joined by KotlinTypeFactory.flexibleType.
            val upperBounds = types.map { FlexibleTypesKt.upperIfFlexible(it) }
            KotlinTypeFactory.flexibleType(TypeIntersector.intersectTypes(lowerBounds), TypeIntersector.intersectTypes(upperBounds))
        }
    }
}
