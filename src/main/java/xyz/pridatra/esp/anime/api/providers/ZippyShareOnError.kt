/*
 * Gives a named, reusable (Throwable) -> Unit that reports to Logger.logError rather than
 * Logger.log.
 */
package xyz.pridatra.esp.anime.api.providers

import unnamed.Logger

/**
 * Wraps the throwable in an Exception before handing it to the logger.
 */
internal object ZippyShareOnError : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        Logger.logError(Exception(throwable))
    }
}
