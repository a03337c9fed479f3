/*
 * Home screen with two anime lists and navigation buttons to the wallpaper picker, the favorites
 * list and the premium screen. setupRecyclers fills a three-column vertical grid from
 * AnimeListProvider's set A and a single-row horizontal strip from set B. Each list is owned by
 * the activity and shared with its adapter, and a tap in either one opens DetailFAnimeActivity
 * through its start method.
 */
package xyz.pridatra.esp.anime.view.fdata.activity

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import xyz.pridatra.esp.anime.view.fdata.adapter.AnimeAdapter
import unnamed.AnimeListProvider

import xyz.pridatra.esp.anime.R
import xyz.pridatra.esp.anime.view.fdata.model.AnimeF
import xyz.pridatra.esp.anime.view.home.PremiumActivity

class MainActivityF : AppCompatActivity() {

    var topRecycler: RecyclerView? = null
    var topAdapter: AnimeAdapter? = null
    /**
     * Both lists are handed to their adapters by reference, so their contents are what the grids
     * display.
     */
    val topList = ArrayList<AnimeF>()
    var bottomRecycler: RecyclerView? = null
    var bottomAdapter: AnimeAdapter? = null
    val bottomList = ArrayList<AnimeF>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_f)

        bindNavButtons()
        setupRecyclers()

    }

    //region Nav
    private fun bindNavButtons() {
        // Each nav view opens its own screen with a plain intent carrying no extras.
        findViewById<View>(R.id.wallpaper)
            .setOnClickListener(this::onWallpaperClick)
        findViewById<View>(R.id.favorite_list)
            .setOnClickListener(this::onFavoriteClick)
        findViewById<View>(R.id.premium)
            .setOnClickListener(this::onPremiumClick)
    }

    private fun onWallpaperClick(v: View) {
        startActivity(Intent(this, WallpaperActivity::class.java))
    }

    private fun onFavoriteClick(v: View) {
        startActivity(Intent(this, FavoriteActivity::class.java))
    }

    private fun onPremiumClick(v: View) {
        startActivity(Intent(this, PremiumActivity::class.java))
    }
    //endregion

    //region Recyclers
    fun setupRecyclers() {
        // Cleared before filling so a repeat call does not duplicate items.
        topList.clear()
        topList.addAll(AnimeListProvider.getAnimeSetA())

        topRecycler = findViewById<RecyclerView>(R.id.list_top)
        // Three columns scrolling vertically; the horizontal strip below uses span count 1 so it
        // forms a single row.
        topRecycler!!.layoutManager = GridLayoutManager(this, 3, RecyclerView.VERTICAL, false)
        topAdapter =
            AnimeAdapter(topList, this, -1, object : AnimeAdapter.OnAnimeClickListener {
                override fun onAnimeClick(anime: AnimeF) {
                    DetailFAnimeActivity.start(anime, this@MainActivityF)
                }
            })
        topRecycler!!.adapter = topAdapter
        // Turned off for the top grid only; the bottom strip keeps the default.
        topRecycler!!.isNestedScrollingEnabled = false

        bottomList.clear()
        bottomList.addAll(AnimeListProvider.getAnimeSetB())
        bottomRecycler = findViewById<RecyclerView>(R.id.list_bottom)
        bottomRecycler!!.layoutManager =
            GridLayoutManager(this, 1, RecyclerView.HORIZONTAL, false)
        bottomAdapter =
            AnimeAdapter(bottomList, this, AnimeAdapter.horizontalLayoutType(), object : AnimeAdapter.OnAnimeClickListener {
                override fun onAnimeClick(anime: AnimeF) {
                    // start both stores the anime in the companion and sends it as an extra, so
                    // the detail screen can read it either way.
                    DetailFAnimeActivity.start(anime, this@MainActivityF)
                }
            })
        bottomRecycler!!.adapter = bottomAdapter
    }
    //endregion
}
