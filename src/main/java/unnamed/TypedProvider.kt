/*
 * Interface extending ma1 that exposes a read-only provider of type jc1.
 */
package unnamed

interface TypedProvider : ma1 {
    val provider: jc1
}
