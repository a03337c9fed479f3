/*
 * Shows poster images from AnimeListProvider in a three-column grid and sets the tapped one as the
 * device wallpaper. A tap passes the poster's drawable id to loadWallpaper, which has Glide decode
 * it into a Bitmap and, once ready, applyWallpaper hands it to WallpaperManager and shows a
 * confirmation toast. wallpaperManager is set in onCreate before the grid exists, so any click can
 * use it.
 */
package xyz.pridatra.esp.anime.view.fdata.activity

import android.app.WallpaperManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import java.io.IOException

import unnamed.AnimeListProvider
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import unnamed.WallpaperAdapter
import unnamed.Poster

import xyz.pridatra.esp.anime.R

class WallpaperActivity : AppCompatActivity() {

    private var wallpaperRecycler: RecyclerView? = null
    private lateinit var wallpaperManager: WallpaperManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallpaper_selector)
        wallpaperManager = WallpaperManager.getInstance(this)
        setupRecycler()
    }

    fun setupRecycler() {
        val backView = findViewById<View>(R.id.back)
        backView.setOnClickListener(this::onBackClick)
        wallpaperRecycler = findViewById<RecyclerView>(R.id.list)
        wallpaperRecycler!!.layoutManager = GridLayoutManager(this, 3, RecyclerView.VERTICAL, false)
        // The poster id list is fetched once per onCreate; recreating the activity fetches it
        // again.
        wallpaperRecycler!!.adapter = WallpaperAdapter(
            AnimeListProvider.getShuffledPosterIds(), this,
            object : WallpaperAdapter.OnWallpaperClickListener {
                override fun onWallpaperClick(wallpaperItem: Poster) {
                    // imageRes is used as a drawable resource id for Glide to load.
                    loadWallpaper(wallpaperItem.imageRes)
                }
            })
    }

    private fun onBackClick(v: View) {
        finish()
    }

    //region Wallpaper

    fun loadWallpaper(resId: Int) {
        // Only errors thrown while the request is being set up are caught here; load failures
        // reach the target's failure callback, which is not overridden, so nothing is set and no
        // toast is shown.
        try {
            Glide.with(this).asBitmap().load(resId)
                .into(object : CustomTarget<Bitmap>() {
                    // Runs once the bitmap is decoded; it is applied straight away rather than
                    // shown in a view.
                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) {
                        applyWallpaper(resource)
                    }

                    // Left empty because no view holds the bitmap, so there is nothing to release
                    // when Glide clears the load.
                    override fun onLoadCleared(placeholder: Drawable?) {
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun applyWallpaper(bitmap: Bitmap) {
        try {
            // The toast shows only after setBitmap returns without an IOException; on failure the
            // trace is printed and the user gets no message.
            wallpaperManager.setBitmap(bitmap)
            Toast.makeText(this, resources.getString(R.string.wallpaper_set), Toast.LENGTH_LONG).show()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
    //endregion
}
