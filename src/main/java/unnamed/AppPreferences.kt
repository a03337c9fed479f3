/*
 * A wrapper over AnimeDb, built anew on each call, that turns the stored "" meaning no episode
 * into null.
 */
package unnamed

import android.content.Context

/**
 * Per-anime state the screens read; the current episode is the one the player last played, from
 * the player's own store.
 */
class AppPreferences private constructor(private val context: Context) {
    fun getCurrentEpisodeId(animeId: String): String? =
        AnimeDb.getInstance(context).getRecentEpisodeId(animeId).ifEmpty { null }

    companion object {
        /**
         * Each call builds a new wrapper around the application context; the wrapper keeps no
         * state of its own.
         */
        fun getInstance(context: Context) = AppPreferences(context.applicationContext)
    }
}
