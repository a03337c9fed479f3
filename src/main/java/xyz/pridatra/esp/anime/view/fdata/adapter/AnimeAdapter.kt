/*
 * Binds AnimeF items to poster-and-title cells in a RecyclerView. One of two cell layouts is fixed
 * by the layoutType given at construction, and a tap on a cell hands its item to the listener.
 */
package xyz.pridatra.esp.anime.view.fdata.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import unnamed.ImageResources

import xyz.pridatra.esp.anime.R
import xyz.pridatra.esp.anime.view.fdata.model.AnimeF

/**
 * Poster and title cards of the bundled anime. The list is the caller's own, so the caller
 * refreshes it by changing the list and calling notifyDataSetChanged. A layout type of -1 gives
 * grid cells, horizontalLayoutType() the cells of a horizontal row.
 */
class AnimeAdapter(
    private val items: ArrayList<AnimeF>,
    private val context: Context,
    private val layoutType: Int,
    private val listener: OnAnimeClickListener
) : RecyclerView.Adapter<AnimeAdapter.ViewHolder>() {

    companion object {
        /**
         * Any layoutType other than 1 falls through to the grid layout in onCreateViewHolder.
         */
        fun horizontalLayoutType(): Int = 1
    }

    interface OnAnimeClickListener {
        fun onAnimeClick(anime: AnimeF)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val poster: ImageView = itemView.findViewById(R.id.poster)
        val title: TextView = itemView.findViewById(R.id.title)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // viewType is ignored, so every cell of one adapter uses the same layout.
        val layout =
            if (layoutType == horizontalLayoutType()) R.layout.item_anime_f_horizontal
            else R.layout.item_anime_f
        return ViewHolder(LayoutInflater.from(context).inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val anime = items[position]
        // img is turned into a string and looked up by ImageResources as a drawable id, so the
        // poster comes from the app's resources.
        holder.poster.setImageResource(ImageResources.getImageResId(anime.img.toString()))
        holder.title.text = anime.title
        // The click lambda captures the item bound at this position; after the caller changes the
        // list, notifyDataSetChanged rebinds the cells and their listeners.
        holder.itemView.setOnClickListener { listener.onAnimeClick(anime) }
    }

    override fun getItemCount(): Int = items.size
}
