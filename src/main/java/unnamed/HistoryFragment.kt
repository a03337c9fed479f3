package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import xyz.pridatra.esp.anime.R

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
        val view = view ?: return
        BaseListFragment.showEntries(view, recents(), R.string.history_empty)
    }

    private fun recents(): List<AnimeListApi.Entry> =
        AnimeDb.getInstance(requireContext()).readableDatabase
            .rawQuery("SELECT title, thumb, anime_id FROM recents ORDER BY last_changed DESC", null).use {
                val entries = ArrayList<AnimeListApi.Entry>()
                while (it.moveToNext()) {
                    entries.add(AnimeListApi.Entry(it.getString(0) ?: "", it.getString(1) ?: "", it.getString(2)))
                }
                entries
            }
}
