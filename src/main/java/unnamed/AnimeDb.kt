/*
 * Two SQLite tables back the player. recents holds one row per anime with its last played episode
 * and a change time; progress holds one row per episode with position and duration. Writes replace
 * on conflict, so saving again overwrites, and reads fall back to "" or 0 when no row exists. One
 * helper per application context is shared.
 */
package unnamed

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import xyz.pridatra.esp.anime.model.Anime
import xyz.pridatra.esp.anime.model.Episode

/**
 * The player's store: the recently watched anime with the episode last played of each, and the
 * play position and duration of every episode played.
 */
class AnimeDb private constructor(private val context: Context) :
    SQLiteOpenHelper(context, "anime.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE recents (anime_id TEXT PRIMARY KEY, episode_id TEXT NOT NULL, title TEXT, " +
                "thumb TEXT, source TEXT, last_changed INTEGER)"
        )
        db.execSQL(
            "CREATE TABLE progress (episode_id TEXT PRIMARY KEY, anime_id TEXT, position INTEGER, duration INTEGER)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * An episode id saved as "" fits the NOT NULL column but still reads as no recent here.
     */
    fun hasRecent(animeId: String): Boolean = getRecentEpisodeId(animeId).isNotEmpty()

    /**
     * The id of the episode last played of this anime, "" when none was.
     */
    fun getRecentEpisodeId(animeId: String): String =
        readableDatabase.rawQuery("SELECT episode_id FROM recents WHERE anime_id = ?", arrayOf(animeId)).use {
            // anime_id is the primary key, so the first row is the only one.
            if (it.moveToFirst()) it.getString(0) else ""
        }

    /**
     * Stores [episodeId] as the episode last played of [anime]; with [updateTime] the anime also
     * moves to the top of the recents.
     */
    fun saveRecentEpisode(anime: Anime, episodeId: String, updateTime: Boolean) {
        // Without updateTime, last_changed is whatever the anime object already carries, so the
        // anime keeps its place in the recents.
        if (updateTime) {
            anime.lastChanged = System.currentTimeMillis()
        }
        val values = ContentValues().apply {
            put("anime_id", anime.id)
            put("episode_id", episodeId)
            put("title", anime.title)
            put("thumb", anime.thumb)
            // The source is stored by enum name, so renaming an AnimeSource constant changes what
            // gets written.
            put("source", anime.animeSource.name)
            put("last_changed", anime.lastChanged)
        }
        writableDatabase.insertWithOnConflict("recents", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Where playback of this episode stopped, in ms; 0 when it was never played.
     */
    fun getPlayPosition(episode: Episode): Long =
        readableDatabase.rawQuery("SELECT position FROM progress WHERE episode_id = ?", arrayOf(episode.id)).use {
            // episode_id is the progress key, so there is at most one row to read.
            if (it.moveToFirst()) it.getLong(0) else 0L
        }

    /**
     * Position and duration are stored as given; saving 90000 and then 120000 for one episode
     * leaves a single row holding 120000.
     */
    fun saveProgress(anime: Anime, episode: Episode, position: Long, duration: Long) {
        val values = ContentValues().apply {
            put("episode_id", episode.id)
            put("anime_id", anime.id)
            put("position", position)
            put("duration", duration)
        }
        writableDatabase.insertWithOnConflict("progress", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    companion object {
        private var instance: AnimeDb? = null

        @Synchronized
        fun getInstance(context: Context): AnimeDb {
            val appContext = context.applicationContext
            // The cached helper is reused only while it was built for the same application
            // context; otherwise a new one replaces it.
            return instance?.takeIf { it.context === appContext } ?: AnimeDb(appContext).also { instance = it }
        }
    }
}
