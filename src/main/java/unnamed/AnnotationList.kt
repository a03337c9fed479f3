/*
 * Wraps a list of AnnotationDescriptor as an AnnotationContainer, delegating emptiness, iteration
 * and toString to it.
 */
package unnamed

class AnnotationList(val annotations: List<AnnotationDescriptor>) : AnnotationContainer {
    override val isEmpty: Boolean
        get() = annotations.isEmpty()

    override fun iterator(): Iterator<AnnotationDescriptor> {
        return annotations.iterator()
    }

    override fun toString(): String {
        return annotations.toString()
    }
}
