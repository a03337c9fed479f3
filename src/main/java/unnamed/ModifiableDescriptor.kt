/*
 * Extends a member descriptor with expect, visibility, abstract and final flags.
 */
package unnamed

interface ModifiableDescriptor : MemberDescriptor {
    val isExpect: Boolean
    val visibility: DescriptorVisibility
    val isAbstract: Boolean
    val isFinal: Boolean
}
