/*
 * Drives DiffUtil for Anime lists: equal ids let a changed row update or move in place rather than
 * being removed and inserted.
 */
package unnamed

import androidx.recyclerview.widget.DiffUtil
import xyz.pridatra.esp.anime.model.Anime

/**
 * Two rows are the same anime when their ids match; they are redrawn when any field differs.
 */
class ItemDiffCallback : DiffUtil.ItemCallback<Anime>() {
    override fun areItemsTheSame(oldItem: Anime, newItem: Anime): Boolean = oldItem.id == newItem.id

    override fun areContentsTheSame(oldItem: Anime, newItem: Anime): Boolean = oldItem == newItem
}
