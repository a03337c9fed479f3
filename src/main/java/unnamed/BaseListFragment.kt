/*
 * A list tab fetches its page on an IO thread through AnimeListApi and, back on the main thread,
 * shows the results in a three-column grid. The subscription lives from onViewCreated to
 * onDestroyView. showEntries sits in the companion, so any fragment_list view can be filled
 * without an instance.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import xyz.pridatra.esp.anime.R
import xyz.pridatra.esp.anime.model.Anime

/**
 * A tab listing the anime of the page getListUrl() names, fetched off the main thread. A failed
 * fetch leaves the list empty with its "nothing to show" text.
 */
abstract class BaseListFragment : Fragment() {
    private var disposable: Disposable? = null

    abstract fun getListUrl(): String

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // fetch catches its exceptions and returns an empty list, so the subscriber needs no error
        // handler and shows the empty text instead.
        disposable = Observable.fromCallable { AnimeListApi.fetch(getListUrl()) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { showEntries(view, it, R.string.list_empty) }
    }

    override fun onDestroyView() {
        // Disposing here keeps a fetch that finishes after the view is gone from filling the
        // destroyed view.
        disposable?.dispose()
        super.onDestroyView()
    }

    companion object {
        /**
         * Fills the list of a fragment_list view; an empty list shows emptyText instead.
         */
        fun showEntries(view: View, entries: List<Anime>, emptyText: Int) {
            val list = view.findViewById<RecyclerView>(R.id.list)
            // Each call sets a new layout manager and adapter, replacing any earlier ones.
            list.layoutManager = GridLayoutManager(view.context, 3)
            list.adapter = AnimeAdapter().apply { submitList(entries) }
            view.findViewById<TextView>(R.id.empty).apply {
                // The text is always set but visible only for an empty list: 12 entries hide it, 0
                // show it.
                setText(emptyText)
                visibility = if (entries.isEmpty()) View.VISIBLE else View.GONE
            }
        }
    }
}
