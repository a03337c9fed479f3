/*
 * Each search cancels the one before, runs on an IO thread, and shows its result list or the empty
 * state on the main thread. Errors are logged and shown as an empty result.
 */
package xyz.pridatra.esp.anime.view

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import unnamed.AnimeAdapter
import unnamed.Logger
import xyz.pridatra.esp.anime.R
import xyz.pridatra.esp.anime.api.AnimeSource
import xyz.pridatra.esp.anime.api.Loader
import xyz.pridatra.esp.anime.model.Anime

/**
 * Searches the catalogue source, MyAnimeList, by keyword and shows the results as anime cards.
 * An empty keyword starts no search; a search that finds nothing shows the "no result" text.
 */
class SearchActivity : BaseActivity() {
    /**
     * One adapter for the screen's lifetime; every search replaces its whole list.
     */
    private val adapter = AnimeAdapter()
    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        findViewById<RecyclerView>(R.id.list).adapter = adapter
        // Shows three cards per row.
        findViewById<RecyclerView>(R.id.list).layoutManager = GridLayoutManager(this, 3)

        findViewById<EditText>(R.id.keyword).setOnEditorActionListener { view, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search(view.text.toString().trim())
                true
            } else {
                false
            }
        }
    }

    private fun search(keyword: String) {
        if (keyword.isEmpty()) return
        // Disposing first keeps a slow earlier search from overwriting the results of a newer one.
        disposable?.dispose()
        findViewById<View>(R.id.progress).visibility = View.VISIBLE
        // The empty text is hidden while a search runs and is shown again only by showResults.
        findViewById<View>(R.id.empty).visibility = View.GONE
        disposable = Loader.createLoader(AnimeSource.MYANIMELIST).searchAnimeObservable(keyword)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ showResults(it) }, {
                Logger.log(it as? Exception ?: Exception(it))
                showResults(emptyList())
            })
    }

    private fun showResults(animes: List<Anime>) {
        findViewById<View>(R.id.progress).visibility = View.GONE
        // An empty list shows the "no result" text and clears the grid.
        findViewById<View>(R.id.empty).visibility = if (animes.isEmpty()) View.VISIBLE else View.GONE
        adapter.submitList(animes)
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
