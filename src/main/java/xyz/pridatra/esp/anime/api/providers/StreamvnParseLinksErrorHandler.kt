package xyz.pridatra.esp.anime.api.providers

import unnamed.Logger

/**
 * Wraps any received Throwable in an Exception and passes it to the logger.
 */
internal class StreamvnParseLinksErrorHandler : Function1<Throwable, Unit> {
    override fun invoke(error: Throwable) {
        Logger.logException(Exception(error))
    }
}
