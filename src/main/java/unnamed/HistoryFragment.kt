/*
 * Queries the recents table from AnimeDb on the main thread, inside the lifecycle callbacks, and
 * hands the rows to BaseListFragment.showEntries with an empty-state string. Both onResume and
 * onHiddenChanged refresh, since a fragment shown again by a hide/show transaction gets
 * onHiddenChanged, not onResume.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import xyz.pridatra.esp.anime.R
import xyz.pridatra.esp.anime.api.AnimeSource
import xyz.pridatra.esp.anime.model.Anime

/**
 * The history tab: the anime recently watched in the player, the last watched first, read again
 * each time the tab is shown.
 */
class HistoryFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_list, container, false)

    override fun onResume() {
        super.onResume()
        refresh()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) refresh()
    }

    private fun refresh() {
        // Does nothing before the view exists or after it is destroyed.
        val view = view ?: return
        BaseListFragment.showEntries(view, recents(), R.string.history_empty)
    }

    /**
     * use closes the cursor even if building a row throws.
     */
    private fun recents(): List<Anime> =
        AnimeDb.getInstance(requireContext()).readableDatabase.rawQuery(
            "SELECT anime_id, title, thumb, source, last_changed FROM recents ORDER BY last_changed DESC", null
        ).use {
            val animes = ArrayList<Anime>()
            while (it.moveToNext()) {
                // Null title and thumb become empty text; a source value that names no AnimeSource
                // constant makes valueOf throw IllegalArgumentException out of refresh.
                animes.add(
                    Anime(
                        it.getString(0), it.getString(1) ?: "", it.getString(2) ?: "", false, "",
                        animeSource = AnimeSource.valueOf(it.getString(3)), lastChanged = it.getLong(4)
                    )
                )
            }
            animes
        }
}
