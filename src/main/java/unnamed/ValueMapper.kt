/*
 * Converts non-null T values to and from text, copies them, and supplies default, parsed and empty
 * values.
 */
package unnamed

import kotlin.reflect.jvm.internal.impl.builtins.PrimitiveType

interface ValueMapper<T: Any> {
    fun toText(value: T): String
    fun fromText(text: String): T
    fun copyValue(value: T): T
    fun defaultValue(primitive: PrimitiveType): T
    fun parseValue(text: String): T
    fun emptyValue(): T
}
