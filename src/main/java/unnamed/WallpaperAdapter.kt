/*
 * Binds each Poster's drawable resource into an inflated grid cell and forwards taps to the
 * listener. The adapter holds the caller's list itself, not a copy, so a change to that list needs
 * a notify call before the grid shows it.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import xyz.pridatra.esp.anime.R

/**
 * Grid of bundled posters; a tap hands the poster to the listener.
 */
class WallpaperAdapter(
    private val items: ArrayList<Poster>,
    private val context: Context,
    private val listener: OnWallpaperClickListener
) : RecyclerView.Adapter<WallpaperAdapter.ViewHolder>() {

    interface OnWallpaperClickListener {
        fun onWallpaperClick(wallpaperItem: Poster)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val poster: ImageView = itemView.findViewById(R.id.poster)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the view itself.
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_wallpaper, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.poster.setImageResource(item.imageRes)
        // Set on every bind, so a recycled cell reports the poster it now shows.
        holder.itemView.setOnClickListener { listener.onWallpaperClick(item) }
    }

    override fun getItemCount(): Int = items.size
}
