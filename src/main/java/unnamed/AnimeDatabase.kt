/*
 * A SQLite helper with one favourite table keyed by anime id. setFavorite inserts or deletes a
 * row, isFavorite checks for one, and getFavorites reads them all in rowid order. getInstance
 * hands out one helper tied to the application context.
 */
package unnamed

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import xyz.pridatra.esp.anime.view.fdata.model.AnimeF

/**
 * Favourite anime of the bundled catalogue, one row per anime id.
 */
class AnimeDatabase private constructor(private val context: Context) :
    SQLiteOpenHelper(context, "anime_f.db", null, 1) {

    companion object {
        private var instance: AnimeDatabase? = null

        /** One instance per application. */
        @Synchronized
        fun getInstance(context: Context): AnimeDatabase {
            val app = context.applicationContext
            // A new helper is built when none exists or when the stored one belongs to a different
            // application context.
            if (instance?.context !== app) instance = AnimeDatabase(app)
            return instance!!
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE favorite (id TEXT PRIMARY KEY, img TEXT, link TEXT, title TEXT, des TEXT, author TEXT, rate TEXT)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    fun isFavorite(id: String): Boolean {
        // moveToFirst is true only when a row with that id exists; use closes the cursor even
        // though the lambda returns early.
        readableDatabase.query("favorite", arrayOf("id"), "id = ?", arrayOf(id), null, null, null)
            .use { return it.moveToFirst() }
    }

    fun setFavorite(anime: AnimeF, favorite: Boolean) {
        // Removing an id that is not stored deletes nothing and raises no error.
        if (!favorite) {
            writableDatabase.delete("favorite", "id = ?", arrayOf(anime.id))
            return
        }
        val values = ContentValues()
        values.put("id", anime.id)
        values.put("img", anime.img)
        values.put("link", anime.link)
        values.put("title", anime.title)
        values.put("des", anime.des)
        values.put("author", anime.author)
        values.put("rate", anime.rate)
        // With CONFLICT_REPLACE, saving a stored id deletes the old row and inserts a new one, so
        // the id stays unique and the re-saved favourite gets a new rowid, moving it to the end of
        // getFavorites.
        writableDatabase.insertWithOnConflict("favorite", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun getFavorites(): Collection<AnimeF> {
        val favorites = ArrayList<AnimeF>()
        // Ordering by rowid returns favourites in the order they were last saved, oldest first.
        readableDatabase.query("favorite", null, null, null, null, null, "rowid").use {
            while (it.moveToNext()) {
                // getColumnIndexOrThrow throws if a column is missing instead of reading the wrong
                // one.
                favorites.add(
                    AnimeF(
                        id = it.getString(it.getColumnIndexOrThrow("id")),
                        img = it.getString(it.getColumnIndexOrThrow("img")),
                        link = it.getString(it.getColumnIndexOrThrow("link")),
                        title = it.getString(it.getColumnIndexOrThrow("title")),
                        des = it.getString(it.getColumnIndexOrThrow("des")),
                        author = it.getString(it.getColumnIndexOrThrow("author")),
                        rate = it.getString(it.getColumnIndexOrThrow("rate"))
                    )
                )
            }
        }
        return favorites
    }
}
