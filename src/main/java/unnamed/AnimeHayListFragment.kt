/*
 * Fragment for a fixed list URL that caches found child views by id and empties that cache once
 * its view is destroyed.
 */
package unnamed

import android.view.View

class AnimeHayListFragment : BaseFragment() {
    val viewById = mutableMapOf<Int, View>()
    override val baseUrl: String
        get() = "http://animehay.tv/phim-bo"

    override fun getViewById(id: Int): View? {
        var cached = viewById[id]
        if (cached == null) {
            // Only views that were actually found are cached
            cached = view?.findViewById<View>(id) ?: return null
            viewById[id] = cached
        }
        return cached
    }

    override fun clearViews() {
        viewById.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing here keeps a recreated view from getting views of the old one.
        clearViews()
    }
}
