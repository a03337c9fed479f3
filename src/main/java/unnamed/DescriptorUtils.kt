/*
 * Accepts a descriptor only when it is a CandidateDescriptor with a non-null source and is not
 * hidden.
 */
package unnamed

object DescriptorUtils {
    fun isSuitableCandidate(descriptor: DeclarationDescriptor): Boolean {
        val candidate = descriptor as? CandidateDescriptor
        return candidate != null && candidate.source() != null && !candidate.isHidden
    }
}
