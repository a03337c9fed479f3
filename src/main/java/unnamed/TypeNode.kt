/*
 * Singly linked node of KotlinType values; next is null at the list's end.
 */
package unnamed

import kotlin.reflect.jvm.internal.impl.types.KotlinType

class TypeNode(val type: KotlinType, val next: TypeNode?)
