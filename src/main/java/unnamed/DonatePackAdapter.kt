/*
 * Binds a fixed list of DonatePack items to rows inflated from item_donate_pack, filling title and
 * price and loading the icon through Glide. The click callback lives in one field that each row's
 * handler reads at tap time, so a listener set after binding still receives taps, and with none
 * set a tap does nothing.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import xyz.pridatra.esp.anime.R
import xyz.pridatra.esp.anime.view.DonatePack

/**
 * One row per donation pack: icon, title and price; a tap hands the pack to the click listener.
 */
class DonatePackAdapter(private val packs: List<DonatePack>) : RecyclerView.Adapter<DonatePackAdapter.ItemViewHolder>() {
    private var onItemClick: ((DonatePack) -> Unit)? = null

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.icon)
        val title: TextView = itemView.findViewById(R.id.title)
        val price: TextView = itemView.findViewById(R.id.price)
    }

    fun setOnItemClickListener(listener: (DonatePack) -> Unit) {
        onItemClick = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_donate_pack, parent, false)
        return ItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val pack = packs[position]
        holder.title.text = pack.title
        holder.price.text = pack.price
        // With the ImageView as Glide's target, rebinding a recycled row replaces its earlier
        // request, so a slow icon does not land in the wrong row.
        Glide.with(holder.icon).load(pack.icon).into(holder.icon)
        holder.itemView.setOnClickListener { onItemClick?.invoke(pack) }
    }

    override fun getItemCount(): Int = packs.size
}
