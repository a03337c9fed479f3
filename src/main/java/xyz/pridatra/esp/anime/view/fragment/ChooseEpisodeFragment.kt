/*
 * Shows one anime's episodes in a grid, scrolled to the episode saved as current for that anime,
 * and passes the position from the adapter's callback to the hosting listener. newInstance packs
 * the episode list and anime id into the arguments, and the lazy properties read them back under
 * the same keys. While attached, the fragment is registered on the default EventBus, and a
 * CHANGED_CURRENT_EPISODE event makes the adapter refresh. The listener is set only when the
 * attaching context implements EpisodeSelectionListener; otherwise it stays null and selections
 * are dropped.
 */
package xyz.pridatra.esp.anime.view.fragment

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.greenrobot.eventbus.EventBus
import unnamed.AppPreferences
import unnamed.BaseFragment
import unnamed.DeviceUtils
import unnamed.EpisodeAdapter
import unnamed.GridSpacingItemDecoration
import org.greenrobot.eventbus.Subscribe
import xyz.pridatra.esp.anime.R
import xyz.pridatra.esp.anime.bus.BusEvent
import xyz.pridatra.esp.anime.model.Anime
import xyz.pridatra.esp.anime.model.Episode
import xyz.pridatra.esp.anime.view.adapter.OnDataChanged

class ChooseEpisodeFragment : BaseFragment() {
    var listener: EpisodeSelectionListener? = null

    /**
     * Throws if the "anime_id" argument is absent, so the fragment has to be built through
     * newInstance before its view is created.
     */
    private val animeId: String by lazy {
        requireArguments().getString("anime_id")!!
    }

    private val episodes: ArrayList<Episode> by lazy {
        requireArguments().getParcelableArrayList<Episode>("episodes")!!
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_episode_selection
    }

    /**
     * Scans the episodes in order and returns the index of the first one whose id matches the
     * stored current id. It falls back to 0 when nothing matches or the list is empty. For
     * example, ids [a, b, c] with b stored as current give 1.
     */
    private fun findCurrentEpisodeIndex(): Int {
        val currentEpisodeId = AppPreferences.getInstance(requireContext()).getCurrentEpisodeId(animeId)
        episodes.forEachIndexed { index, episode ->
            if (episode.id == currentEpisodeId) {
                return index
            }
        }
        return 0
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.episodesView).apply {
            adapter = EpisodeAdapter(
                requireContext(),
                animeId,
                episodes
            ) { position ->
                listener?.onEpisodeSelected(position)
            }
            layoutManager =
                GridLayoutManager(
                    this@ChooseEpisodeFragment.context,
                    this@ChooseEpisodeFragment.resources.getInteger(R.integer.episodes_per_row)
                )
            // Removes the decoration at index 0 before adding a new one, so any spacing already
            // attached is not applied twice.
            if (itemDecorationCount > 0) {
                removeItemDecorationAt(0)
            }
            addItemDecoration(
                GridSpacingItemDecoration(
                    this@ChooseEpisodeFragment.resources.getInteger(R.integer.episodes_per_row),
                    this@ChooseEpisodeFragment.resources.getDimensionPixelOffset(R.dimen.episodes_margin_horizontal)
                )
            )
            setHasFixedSize(false)
            // When no episode is current, this scrolls to position 0, which leaves the grid at its
            // top.
            scrollToPosition(findCurrentEpisodeIndex())
            // Only in portrait, and only when the navigation bar height is above zero, the bottom
            // padding becomes that height plus 16dp in pixels. This call also sets the left, top
            // and right padding to zero.
            if (this@ChooseEpisodeFragment.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (DeviceUtils.getNavigationBarHeight(requireContext()) > 0) {
                    setPadding(
                        0,
                        0,
                        0,
                        DeviceUtils.getNavigationBarHeight(requireContext()) + DeviceUtils.dpToPx(
                            requireContext(),
                            16f
                        )
                            .toInt()
                    )
                }
            }
        }
    }

    @Subscribe
    fun onEvent(busEvent: BusEvent) {
        when (busEvent) {
            // Assumes the adapter set in onViewCreated implements OnDataChanged; the cast is
            // unchecked. Without a view (e.g. on the back stack) the event is skipped: the next
            // onViewCreated builds a fresh adapter.
            BusEvent.CHANGED_CURRENT_EPISODE -> {
                // The safe calls plus return also cover a null adapter, not only a missing view.
                val adapter =
                    view?.findViewById<RecyclerView>(R.id.episodesView)?.adapter ?: return
                (adapter as OnDataChanged).onDataChanged()
            }

            else -> {}
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registering here is paired with unregistering in onDetach, so the fragment receives
        // events only while attached.
        EventBus.getDefault().register(this)
        if (context is EpisodeSelectionListener) {
            this.listener = context
        }
    }

    override fun onDetach() {
        EventBus.getDefault().unregister(this)
        super.onDetach()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    interface EpisodeSelectionListener {
        fun onEpisodeSelected(position: Int)
    }

    companion object {

        /**
         * Stores the episode list as a parcelable ArrayList. The cast requires anime.episodes to
         * actually be an ArrayList at runtime.
         */
        fun newInstance(anime: Anime): Fragment {
            val fragment = ChooseEpisodeFragment()

            val args = Bundle()
            args.putParcelableArrayList("episodes", anime.episodes as ArrayList<Episode>)
            args.putString("anime_id", anime.id)

            fragment.arguments = args
            return fragment
        }
    }
}
