/*
 * Lists the user's favorite anime from AnimeDatabase in a three-column grid and opens the detail
 * screen for a tapped item. onCreate builds the recycler and adapter first, then loads the
 * favorites into the list the adapter already holds.
 */
package xyz.pridatra.esp.anime.view.fdata.activity

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import xyz.pridatra.esp.anime.view.fdata.adapter.AnimeAdapter
import unnamed.AnimeDatabase

import xyz.pridatra.esp.anime.R
import xyz.pridatra.esp.anime.view.fdata.model.AnimeF

class FavoriteActivity : AppCompatActivity() {

    var recyclerView: RecyclerView? = null
    var adapter: AnimeAdapter? = null
    /**
     * The adapter receives this same list, so refilling it and calling notifyDataSetChanged
     * updates the grid without a new adapter.
     */
    val favorites = ArrayList<AnimeF>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorite_anime)
        setupRecycler()
        // Must run after setupRecycler, because loadFavorites dereferences adapter with !!.
        loadFavorites()
    }

    fun loadFavorites() {
        val animeDb = AnimeDatabase.getInstance(this)
        favorites.clear()
        favorites.addAll(animeDb.getFavorites())
        adapter!!.notifyDataSetChanged()
        // The empty placeholder is hidden only when favorites exist; otherwise it keeps its layout
        // visibility.
        if (favorites.isNotEmpty()) {
            val emptyView = findViewById<View>(R.id.empty)
            emptyView.visibility = View.GONE
        }
    }

    fun setupRecycler() {
        val backView = findViewById<View>(R.id.back)
        backView.setOnClickListener(this::onBackClick)
        recyclerView = findViewById<RecyclerView>(R.id.list)
        recyclerView!!.layoutManager = GridLayoutManager(this, 3, RecyclerView.VERTICAL, false)
        // The -1 layout argument is the same value MainActivityF passes for its vertical grid.
        adapter = AnimeAdapter(favorites, this, -1, object : AnimeAdapter.OnAnimeClickListener {
            override fun onAnimeClick(anime: AnimeF) {
                DetailFAnimeActivity.start(anime, this@FavoriteActivity)
            }
        })
        recyclerView!!.adapter = adapter
    }

    private fun onBackClick(v: View) {
        finish()
    }

}
