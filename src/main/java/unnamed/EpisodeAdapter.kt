/*
 * Binds episode titles to cells and highlights the one whose id equals the current-episode id that
 * AppPreferences holds for this anime. That id is read once at construction and again in
 * onDataChanged, which then redraws every cell; a change to the stored id alone does not move the
 * highlight until onDataChanged runs.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import xyz.pridatra.esp.anime.R
import xyz.pridatra.esp.anime.model.Episode
import xyz.pridatra.esp.anime.view.adapter.OnDataChanged

/**
 * Grid cells of an anime's episodes; the episode being played (the current one in AppPreferences)
 * is highlighted, and a tap reports the cell's position.
 */
class EpisodeAdapter(
    private val context: Context,
    private val animeId: String,
    private val episodes: ArrayList<Episode>,
    private val onClick: (position: Int) -> Unit,
) : RecyclerView.Adapter<EpisodeAdapter.EpisodeViewHolder>(), OnDataChanged {
    private var currentEpisodeId = AppPreferences.getInstance(context).getCurrentEpisodeId(animeId)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        EpisodeViewHolder(LayoutInflater.from(context).inflate(R.layout.item_episode, parent, false))

    override fun onBindViewHolder(holder: EpisodeViewHolder, position: Int) {
        val episode = episodes[position]
        holder.title.text = episode.title
        // Both the selected state and the colour are written on every bind, so a recycled cell
        // never keeps an earlier cell's highlight.
        holder.itemView.isSelected = episode.id == currentEpisodeId
        holder.itemView.setBackgroundColor(
            ContextCompat.getColor(
                context,
                if (episode.id == currentEpisodeId) R.color.episode_current else R.color.episode_normal
            )
        )
        // adapterPosition is read at tap time rather than capturing position, so the index follows
        // later moves; it is NO_POSITION, -1, while the cell is being removed.
        holder.itemView.setOnClickListener { onClick(holder.adapterPosition) }
    }

    override fun getItemCount() = episodes.size

    override fun onDataChanged() {
        currentEpisodeId = AppPreferences.getInstance(context).getCurrentEpisodeId(animeId)
        notifyDataSetChanged()
    }

    class EpisodeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.title)
    }
}
