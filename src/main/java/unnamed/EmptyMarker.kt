/*
 * Marker interface whose single shared object Empty implements it.
 */
package unnamed

interface EmptyMarker {
    object Empty : EmptyMarker
}
