package unnamed

/**
 * Adds no members; only marks a TypeSystemContext.
 */
interface TypeSystemDelegates : TypeSystemContext
