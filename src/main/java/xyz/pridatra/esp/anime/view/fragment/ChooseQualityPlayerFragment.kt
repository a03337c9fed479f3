/*
 * Presents a bottom sheet that lists playable links, one row each, showing quality and label. The
 * current link carries a playing icon, and rows show dub or slow tags when flagged. Callers create
 * it with newInstance(links, curIndex) and then set the change and dismiss callbacks; these live
 * only in fields, not in the arguments. Tapping any row other than the current one sends its
 * position to the change callback. Dismissal calls the dismiss callback before the default
 * handling, and the peek height is reset to one row's height on every global layout pass.
 */
package xyz.pridatra.esp.anime.view.fragment

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import xyz.pridatra.esp.anime.R
import xyz.pridatra.esp.anime.model.LinkPlay

class ChooseQualityPlayerFragment : BottomSheetDialogFragment() {
    /**
     * The adapter captures this value when the view is created, so it must be set before
     * onViewCreated for taps to reach it.
     */
    private var onChangeLinkPlayListener: ((Int) -> Unit)? = null
    private var onDismissListener: (() -> Unit)? = null

    private val links: ArrayList<LinkPlay>? by lazy {
        requireArguments().getParcelableArrayList<LinkPlay>("links")
    }

    /**
     * Defaults to 0 when the argument is missing.
     */
    private val curIndex: Int by lazy {
        requireArguments().getInt("cur_index", 0)
    }

    companion object {
        @JvmStatic
        fun newInstance(links: List<LinkPlay>, curIndex: Int): ChooseQualityPlayerFragment =
            ChooseQualityPlayerFragment().apply {
                arguments = Bundle().apply {
                    putInt("cur_index", curIndex)
                    putParcelableArrayList("links", links as ArrayList<LinkPlay>)
                }
            }

        /**
         * Casts the fragment's dialog to BottomSheetDialog and looks up Material's
         * design_bottom_sheet view. It throws if that view is absent, then sets the peek height to
         * the chooser_row_height dimension in pixels.
         */
        @JvmStatic
        private fun setupBottomSheetPeekHeight(fragment: ChooseQualityPlayerFragment) {
            val dialog: BottomSheetDialog = fragment.dialog as BottomSheetDialog
            val bottomSheet: View? = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet)
            val bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet!!)

            bottomSheetBehavior.peekHeight =
                fragment.resources.getDimensionPixelOffset(R.dimen.chooser_row_height)
        }
    }

    fun setOnChangeLinkPlayListener(onChangeLinkPlayListener: (position: Int) -> Unit) {
        this.onChangeLinkPlayListener = onChangeLinkPlayListener
    }

    fun setOnDismissListener(onDismissListener: () -> Unit) {
        this.onDismissListener = onDismissListener
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_bottomsheetlist_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The layout listener is never removed, so the peek height is reapplied on every layout
        // pass of this view.
        view.viewTreeObserver.addOnGlobalLayoutListener {
            setupBottomSheetPeekHeight(this)
        }
        // Throws if the "links" argument is missing.
        val adapter = LinkPlayAdapter(links!!, curIndex, onChangeLinkPlayListener)
        requireView().findViewById<RecyclerView>(R.id.list).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.list).layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        // Scrolls to the row just above the current link so the previous entry stays in view. For
        // example, curIndex 3 scrolls to position 2, and for index 0 no scroll happens.
        if (curIndex > 0) {
            requireView().findViewById<RecyclerView>(R.id.list).scrollToPosition(curIndex - 1)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Runs the caller's callback first, then lets the dialog fragment finish its own dismissal.
     */
    override fun onDismiss(dialog: DialogInterface) {
        onDismissListener?.invoke()
        super.onDismiss(dialog)
    }

    inner class LinkPlayAdapter(
        private val links: List<LinkPlay>,
        private val currentIndex: Int,
        private val onChangeLinkPlayListener: ((position: Int) -> Unit)?
    ) : RecyclerView.Adapter<LinkPlayAdapter.LinkPlayViewHolder>() {


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LinkPlayViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_link_play, parent, false)
            return LinkPlayViewHolder(view)
        }

        override fun onBindViewHolder(holder: LinkPlayViewHolder, position: Int) {
            val link = links[position]
            holder.titleView.text = ("${link.quality} - ${link.label}")
            // Only the row whose position equals currentIndex shows the playing icon.
            holder.playingIcon.visibility = if (position == currentIndex) View.VISIBLE else View.GONE
            holder.dubbedView.visibility = if (link.isDub) View.VISIBLE else View.GONE
            holder.alertLinkSlowView.visibility = if (link.isSlow) View.VISIBLE else View.GONE
            // The tag container is hidden unless at least one of the dub or slow tags is shown.
            holder.labelsContainer.visibility = if (link.isDub || link.isSlow) View.VISIBLE else View.GONE

            // Even positions are transparent and odd ones gray, so rows 0, 1, 2 alternate
            // transparent, gray, transparent.
            val backgroundColor = if (position % 2 == 0) Color.TRANSPARENT else Color.GRAY
            holder.rootLayout.setBackgroundColor(backgroundColor)
            // The click handler captures the position bound here, and the list is fixed for the
            // adapter's lifetime.
            holder.rootLayout.setOnClickListener{
                onItemClick(position, it)
            }
        }

        override fun getItemCount(): Int {
            return links.size
        }

        private fun onItemClick(position: Int, view: View) {
            // A tap on the row that is already playing does not trigger the callback.
            if (position != currentIndex) {
                onChangeLinkPlayListener?.invoke(position)
            }
        }

        inner class LinkPlayViewHolder(itemview: View) : RecyclerView.ViewHolder(itemview) {
            /**
             * Looked up as a RelativeLayout but kept as a plain View, since only its background
             * and click listener are used.
             */
            val rootLayout: View = itemview.findViewById<RelativeLayout>(R.id.root)
            val titleView: TextView = itemview.findViewById(R.id.title)
            val playingIcon: ImageView = itemview.findViewById(R.id.playing)
            val alertLinkSlowView: TextView = itemview.findViewById(R.id.alertLinkSlow)
            val dubbedView: TextView = itemview.findViewById(R.id.dubbed)
            val labelsContainer: LinearLayout = itemview.findViewById(R.id.labelsContainer)
        }

    }

}
