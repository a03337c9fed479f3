/*
 * Combines a property with an accessor and returns the delegate object behind it for a receiver.
 */
package unnamed

interface DelegatedProperty<in T, out V> : PropertyLike<V>, Accessor<T, V> {
    fun getDelegate(receiver: T): Any?

    val getter: DelegatedGetter<T, V>

    interface DelegatedGetter<in T, out V> : PropertyGetter<V>, Accessor<T, V>
}
