/*
 * Receives string results through onResult and a separate completion signal through onDone.
 */
package unnamed

interface Listener {
    fun onResult(result: String)
    fun onDone()
}
