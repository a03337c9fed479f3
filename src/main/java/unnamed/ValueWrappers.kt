/*
 * Shared wrapper constants plus wrap, which reuses one instance for null and for true.
 */
package unnamed

object ValueWrappers {
  val rehashToken = RehashToken("REHASH")
  val nullValue = Wrapped(null)
  val trueValue = Wrapped(true)

  fun unsupported(): Nothing = throw UnsupportedOperationException("not implemented")

  /**
   * Any other value, false included, gets a new Wrapped on each call, so identity checks only hold
   * for null and true.
   */
  fun wrap(value: Any?): Wrapped = when (value) {
    null -> nullValue
    true -> trueValue
    else -> Wrapped(value)
  }
}
