/*
 * Marker interface extending TypeSystemContext without adding members.
 */
package unnamed

import kotlin.reflect.jvm.internal.impl.types.model.TypeSystemContext

interface TypeSystemDelegates : TypeSystemContext
