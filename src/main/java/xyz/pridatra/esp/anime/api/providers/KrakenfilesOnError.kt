/*
 * Logs a Throwable after wrapping it in an Exception.
 */
package xyz.pridatra.esp.anime.api.providers

import unnamed.Logger

internal object KrakenfilesOnError : (Throwable) -> Unit {

    override fun invoke(e: Throwable) {
        Logger.log(Exception(e))
    }

}
