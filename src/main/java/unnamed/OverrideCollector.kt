/*
 * Base callbacks for override resolution: subclasses must handle inherited, conflicting and
 * abstract-member cases, while bindOverridden by default stores the overridden descriptors on the
 * member itself.
 */
package unnamed

import kotlin.reflect.jvm.internal.impl.descriptors.CallableMemberDescriptor

/** Callbacks for the override resolution process */
abstract class OverrideCollector {
    /** Capture the overridden descriptors */
    open fun bindOverridden(member: CallableMemberDescriptor, overridden: Collection<out CallableMemberDescriptor>) {
        member.setOverriddenDescriptors(overridden)
    }

    abstract fun onInherited(member: CallableMemberDescriptor)

    abstract fun onConflict(fromSuper: CallableMemberDescriptor, fromCurrent: CallableMemberDescriptor)

    abstract fun onAbstract(abstract: CallableMemberDescriptor, override: CallableMemberDescriptor)
}
