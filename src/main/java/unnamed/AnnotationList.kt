package unnamed

/**
 * Empty state, iteration and string form all come straight from the given list.
 */
class AnnotationList(val annotations: List<TypedDescriptor2>) : AnnotationContainer {
    override val isEmpty: Boolean
        get() = annotations.isEmpty()

    override fun iterator(): Iterator<TypedDescriptor2> {
        return annotations.iterator()
    }

    override fun toString(): String {
        return annotations.toString()
    }
}
