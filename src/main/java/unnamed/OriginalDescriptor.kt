/*
 * A declaration descriptor that exposes a further declaration descriptor through original.
 */
package unnamed

interface OriginalDescriptor : DeclarationDescriptor {
    val original: DeclarationDescriptor
}
