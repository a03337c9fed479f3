/*
 * Opens with the anime from the intent, shows what it already has, then loads the resolved anime
 * and its episodes on an IO thread. On success the resolved copy replaces the field and the views
 * are filled again; on failure the original copy is kept. Either way showEpisodes hides the
 * progress and decides, from whatever episodes the anime holds, whether play and download are
 * enabled. The single subscription is disposed in onDestroy, so no result reaches a destroyed
 * screen.
 */
package xyz.pridatra.esp.anime.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityOptionsCompat
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import unnamed.ImageLoader
import unnamed.Logger
import xyz.pridatra.esp.anime.R
import xyz.pridatra.esp.anime.model.Anime
import xyz.pridatra.esp.anime.view.fragment.ChooseEpisodeFragment

/**
 * Shows the anime passed in extra "anime": its details as its source resolves them, then its
 * episodes. Choosing an episode plays it; play starts at the first episode and download opens
 * the downloader. Both stay disabled until the anime has episodes.
 */
class DetailAnimeActivity : BaseActivity(), ChooseEpisodeFragment.EpisodeSelectionListener {
    private lateinit var anime: Anime
    private var disposable: Disposable? = null

    companion object launcher {
        /**
         * Opens the detail screen with the card's thumb as the shared element.
         */
        fun startWithTransition(activity: Activity, anime: Anime, view: View) {
            val intent = Intent(activity, DetailAnimeActivity::class.java)
            intent.putExtra("anime", anime)
            // The "thumb" name must match the transition name of the shared view in both layouts
            // for the animation to connect.
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, view, "thumb")
            activity.startActivity(intent, options.toBundle())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! fails if the activity is started without the "anime" extra; startWithTransition
        // always supplies it.
        anime = intent.getParcelableExtra("anime")!!
        setContentView(R.layout.activity_detail_anime)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        ImageLoader.loadImage(findViewById<ImageView>(R.id.thumb), anime.thumb, R.drawable.placeholder_thumb, R.drawable.placeholder_thumb)
        // The first call shows the fields carried in the extra, before anything is resolved.
        showDetails()
        // Play acts like choosing the first episode in the list.
        findViewById<View>(R.id.play).setOnClickListener { onEpisodeSelected(0) }
        findViewById<View>(R.id.download).setOnClickListener { DownloaderActivity.start(this, anime) }

        val loader = anime.getLoader()
        // Episodes are asked for with the resolved anime, not the original, and both arrive
        // together as one pair.
        disposable = loader.getResolvedAnimeObservable(anime)
            .flatMap { resolved -> loader.getEpisodesObservable(resolved).map { resolved to it } }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ (resolved, episodes) ->
                anime = resolved
                // A copy of the list is stored, so the anime does not hold the loader's own list.
                anime.episodes = ArrayList(episodes)
                showDetails()
                showEpisodes()
            }, {
                Logger.log(it as? Exception ?: Exception(it))
                // After a failure the anime from the extra is kept, so any episodes it already
                // carried are still shown.
                showEpisodes()
            })
    }

    private fun showDetails() {
        title = anime.title
        findViewById<TextView>(R.id.title).text = anime.title
        findViewById<TextView>(R.id.info).text =
            listOf(anime.year, anime.score, anime.totalEpisodes).filter { it.isNotEmpty() }.joinToString(" · ")
        findViewById<TextView>(R.id.description).text = anime.description
    }

    private fun showEpisodes() {
        findViewById<View>(R.id.progress).visibility = View.GONE
        val hasEpisodes = !anime.isEpisodesEmpty()
        findViewById<View>(R.id.empty).visibility = if (hasEpisodes) View.GONE else View.VISIBLE
        findViewById<View>(R.id.play).isEnabled = hasEpisodes
        findViewById<View>(R.id.download).isEnabled = hasEpisodes
        if (hasEpisodes) {
            // The episode list is replaced each time, so a repeated call does not stack fragments.
            supportFragmentManager.beginTransaction()
                .replace(R.id.episodes, ChooseEpisodeFragment.newInstance(anime))
                .commit()
        }
    }

    /**
     * Serves both a chosen episode and the play button, which passes 0.
     */
    override fun onEpisodeSelected(position: Int) {
        AnimePlayer.launch(this, anime, position)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        disposable?.dispose()
        super.onDestroy()
    }
}
