/*
 * Displays one AnimeF's poster, title, description, author and rating, and lets the user toggle it
 * as a favorite, set its poster as the device wallpaper, or get a thank-you toast. Callers launch
 * it through Launcher.start, which both stores the anime in the companion and puts it in the
 * intent. onCreate settles which anime to show, then looks up views, fills them, binds listeners
 * and draws the favorite state. Favorite state lives in AnimeDatabase and is read again after each
 * toggle. The wallpaper path decodes the poster drawable through Glide into a Bitmap and hands it
 * to WallpaperManager.
 */
package xyz.pridatra.esp.anime.view.fdata.activity

import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide

import java.io.IOException

import unnamed.AnimeDatabase
import unnamed.ImageResources
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

import xyz.pridatra.esp.anime.R
import xyz.pridatra.esp.anime.view.fdata.model.AnimeF

/**
 * Shows one anime taken from the intent extra, or from the companion's stored reference when the
 * intent has none.
 */
class DetailFAnimeActivity : AppCompatActivity() {

    //region Launcher
    companion object Launcher {
        /**
         * Extras key written by start and read back in onCreate; both sides must use this same
         * constant.
         */
        val animeKey: String = "KEY_ANIME"
        /**
         * Static and shared across the process, so it only lasts while the process does. onCreate
         * sets it from the intent extra when there is one; if it is still null, onCreate stops early.
         */
        private var selectedAnime: AnimeF? = null

        /**
         * Sets the shared reference without launching anything; passing null clears it, so a later
         * launch without an extra would stop early in onCreate.
         */
        fun storeAnime(anime: AnimeF?) {
            selectedAnime = anime
        }

        /**
         * Stores the anime before launching and also puts it in the extras under animeKey, which
         * onCreate reads first, so a screen recreated in a new process still has its anime.
         * putSerializable only accepts AnimeF because it is Serializable.
         */
        fun start(anime: AnimeF, context: Context) {
            storeAnime(anime)
            val intent = Intent(context, DetailFAnimeActivity::class.java)
            val bundle = Bundle()
            bundle.putSerializable(animeKey, anime)
            intent.putExtras(bundle)
            context.startActivity(intent)
        }
    }
    //endregion
    //region Fields
    var poster: ImageView? = null
    /**
     * View fields stay null until onCreate finds them, and every use dereferences them with !!, so
     * they are only valid once onCreate has passed its null check.
     */
    var wallpaperButton: ImageView? = null
    var favoriteButton: ImageView? = null
    var tipButton: ImageView? = null
    /**
     * Initialized only after the null check below; on the early-return path this and animeDb stay
     * unset, but no listener is bound then, so nothing reads them.
     */
    lateinit var wallpaperManager: WallpaperManager
    var titleView: TextView? = null
    var rateView: TextView? = null
    var authorView: TextView? = null
    var descriptionView: TextView? = null
    lateinit var animeDb: AnimeDatabase
    //endregion
    //region Overrides
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail_f_anime)

        // Lifecycle
        selectedAnime = intent.getSerializableExtra(animeKey) as AnimeF? ?: selectedAnime
        if (selectedAnime == null)
            return
        animeDb = AnimeDatabase.getInstance(this)
        wallpaperManager = WallpaperManager.getInstance(this)

        // UI
        poster = findViewById<ImageView>(R.id.poster)
        titleView = findViewById<TextView>(R.id.title)
        descriptionView = findViewById<TextView>(R.id.des)
        rateView = findViewById<TextView>(R.id.rate)
        authorView = findViewById<TextView>(R.id.author)
        favoriteButton = findViewById<ImageView>(R.id.favorite)
        tipButton = findViewById<ImageView>(R.id.tip)
        wallpaperButton = findViewById<ImageView>(R.id.wallpaper)
        wallpaperButton!!.setOnClickListener(this::onWallpaperClick)
        val backView = findViewById<View>(R.id.back)
        backView.setOnClickListener(this::onBackClick)

        // Fill
        selectedAnime!!.let {
            // The anime's img value is turned into a string and mapped to a drawable id;
            // onWallpaperClick repeats the same lookup, so the wallpaper matches the poster shown.
            poster!!.setImageResource(ImageResources.getImageResId(it.img.toString()))
            titleView!!.text = it.title
            descriptionView!!.text = it.des
            val author = resources.getString(R.string.author)
            // The label comes from string resources and the value from the anime, giving text
            // shaped as "<author label>: <author>"; the rating line below follows the same
            // pattern.
            authorView!!.text = "$author: ${it.author}"
            val rate = resources.getString(R.string.rate)
            rateView!!.text = "$rate: ${it.rate}"
        }

        // Further set up
        bindClickListeners()
        updateFavoriteState()
    }
    //endregion

    //region Utils
    private fun bindClickListeners() {
        favoriteButton!!.setOnClickListener(this::onFavoriteClick)
        tipButton!!.setOnClickListener(this::onTipClick)
    }

    private fun updateFavoriteState() {
        // Throws if the anime has no id; the same !! is used again in onFavoriteClick.
        val id = selectedAnime!!.id!!
        // Icon and background are both chosen from the database, e.g. a favorite gets
        // ic_bookmark_selected on bg_selected_gradient, otherwise ic_border_bookmark on
        // bg_unselected_gradient.
        favoriteButton!!
            .setImageResource(
                if (animeDb.isFavorite(id)) R.drawable.ic_bookmark_selected
                else R.drawable.ic_border_bookmark
            )
        favoriteButton!!
            .setBackgroundResource(
                if (animeDb.isFavorite(id)) R.drawable.bg_selected_gradient
                else R.drawable.bg_unselected_gradient
            )
    }
    //endregion

    //region Handlers
    private fun onFavoriteClick(v: View) {
        // The button is disabled for the duration of the toggle and enabled again afterward.
        favoriteButton!!.isEnabled = false
        val anime = selectedAnime!!
        val selected = animeDb.isFavorite(anime.id!!)
        // Writes the opposite of the stored state, e.g. a current favorite is saved as false; the
        // icon is then redrawn from the database rather than from the local flag, so it shows what
        // was actually stored.
        animeDb.setFavorite(anime, !selected)
        updateFavoriteState()
        favoriteButton!!.isEnabled = true
    }

    private fun onTipClick(v: View) {
        Toast.makeText(this, resources.getString(R.string.thanks_for_tip), Toast.LENGTH_SHORT)
            .show()
    }

    private fun onWallpaperClick(v: View) {
        val resId = ImageResources.getImageResId(selectedAnime!!.img.toString())
        loadWallpaperFromResource(resId)
    }

    private fun onBackClick(v: View) {
        finish()
    }

    //endregion

    //region Wallpaper

    private fun loadWallpaperFromResource(resId: Int) {
        // The try only covers errors thrown while the request is built; a decode failure arrives
        // through the target, whose failure callback is not overridden here, so nothing is set and
        // no toast appears.
        try {
            Glide.with(this)
                .asBitmap()
                .load(resId)
                .into(object : CustomTarget<Bitmap>() {
                    // Glide delivers the decoded Bitmap here once it is ready, and it is passed
                    // straight on to the wallpaper manager.
                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) {
                        applyWallpaper(resource)
                    }

                    // Nothing to release, since the bitmap is used only inside onResourceReady and
                    // no view keeps it.
                    override fun onLoadCleared(placeholder: Drawable?) {
                        // no-op
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The toast appears only if setBitmap returns normally; an IOException is printed and the user
     * sees no message.
     */
    private fun applyWallpaper(bitmap: Bitmap) {
        try {
            wallpaperManager.setBitmap(bitmap)
            Toast.makeText(this, resources.getString(R.string.wallpaper_set), Toast.LENGTH_LONG)
                .show()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
    //endregion
}
