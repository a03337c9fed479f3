/*
 * Declares a single no-argument completion hook; no member uses IT or SL.
 */
package unnamed

interface Callback<IT, SL> {
    fun onComplete()
}
