/*
 * Function object that accepts a Throwable and ignores it.
 */
package xyz.pridatra.esp.anime.api.providers

internal object LotusOnError : (Throwable) -> Unit {

    override fun invoke(e: Throwable) {
        // do nothing
    }

}
