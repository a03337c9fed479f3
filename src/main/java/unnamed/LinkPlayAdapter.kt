/*
 * ListAdapter whose diff runs off the main thread after submitList and treats items with the same
 * link as one row. Each bind formats quality and label into the title and fileSize into a string
 * resource, and a tap calls whatever listener is set at that moment.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import xyz.pridatra.esp.anime.R
import xyz.pridatra.esp.anime.model.LinkPlay

/**
 * The downloader's list of links: quality, label and file size; a tap goes to the listener.
 */
class LinkPlayAdapter : ListAdapter<LinkPlay, LinkPlayAdapter.ViewHolder>(object : DiffUtil.ItemCallback<LinkPlay>() {
    override fun areItemsTheSame(oldItem: LinkPlay, newItem: LinkPlay) = oldItem.link == newItem.link
    override fun areContentsTheSame(oldItem: LinkPlay, newItem: LinkPlay) = oldItem == newItem
}) {
    private var listener: LinkPlayClickListener? = null

    fun setListener(listener: LinkPlayClickListener) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_download_link, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val linkPlay = getItem(position)
        // e.g. quality 720 and label "HD" show as "720p - HD".
        holder.title.text = "${linkPlay.quality}p - ${linkPlay.label}"
        holder.size.text = holder.itemView.context.getString(R.string.file_size_mb, linkPlay.fileSize)
        // The listener field is read on tap, so setListener after binding still takes effect, and
        // with none set the tap is ignored.
        holder.itemView.setOnClickListener { listener?.onLinkPlayClick(linkPlay) }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.title)
        val size: TextView = view.findViewById(R.id.size)
    }
}
