/*
 * Shows a list of Anime items, diffed by ItemDiffCallback, as cards with a thumbnail, a title, a
 * colour-coded score and an episode or duration badge. Tapping a card calls launchDetail, which
 * may show a rewarded ad before openDetail starts DetailAnimeActivity. On television devices,
 * cards also react to focus: highlightItem colours and enlarges a card, and clearHighlight undoes
 * it.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import xyz.pridatra.esp.anime.R
import xyz.pridatra.esp.anime.model.Anime
import xyz.pridatra.esp.anime.utils.AppConfig
import xyz.pridatra.esp.anime.view.DetailAnimeActivity

class AnimeAdapter : ListAdapter<Anime, AnimeAdapter.ItemViewHolder>(ItemDiffCallback()) {
    /**
     * Reset on every onCreateViewHolder from DeviceUtils.isTelevision; onBindViewHolder attaches
     * focus listeners only while it is true.
     */
    var focusEnabled = false

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val root: View = itemView.findViewById(R.id.root)
        val thumb: ImageView = itemView.findViewById(R.id.thumb)
        val episode: TextView = itemView.findViewById(R.id.episode)
        val title: TextView = itemView.findViewById(R.id.title)
        val score: TextView = itemView.findViewById(R.id.score)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        focusEnabled = DeviceUtils.isTelevision(parent.context)

        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_anime, parent, false)
        return ItemViewHolder(view)
    }

    // Shows a rewarded ad first when required, then opens the detail screen
    fun launchDetail(context: Context, view: View, anime: Anime) {
        // Ads are considered only when AppConfig enables them and the user is logged in, not
        // premium and not blocked. If no ad is loaded yet, nothing waits and the detail opens at
        // once with the transition.
        if (AppConfig.shouldShowAds()
            && !Preferences.isPremium()
            && Preferences.isLoggedIn()
            && !Preferences.isBlocked()
        ) {
            if (RewardedAdsHelper.getInstance(context).isAdReady()) {
                // The callback opens the detail without the shared-element transition; whether and
                // when it runs is decided by RewardedAdsHelper and the minimum interval from
                // AppConfig.
                RewardedAdsHelper.getInstance(context).showAdIfAllowed(AppConfig.minAdIntervalMs()) {
                    openDetail(context, view, anime, transition = false)
                }
            } else {
                openDetail(context, view, anime)
            }
        } else {
            openDetail(context, view, anime)
        }
    }

    fun openDetail(
        context: Context,
        view: View,
        anime: Anime,
        transition: Boolean = true
    ) {
        // The transition path casts context to Activity, so any other context throws
        // ClassCastException; the plain path sends the item under the anime extra.
        if (transition) {
            DetailAnimeActivity.launcher.startWithTransition(context as Activity, anime, view)
        } else {
            val intent = Intent(context, DetailAnimeActivity::class.java)
            intent.putExtra("anime", anime)
            context.startActivity(intent)
        }
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item = getItem(position)
        ImageLoader.loadImage(holder.thumb, item.thumb, R.drawable.placeholder_thumb, R.drawable.placeholder_thumb)
        holder.title.text = item.title

        if (item.score.isNotEmpty()) {
            holder.score.visibility = View.VISIBLE
            holder.score.text = item.score
            holder.score.setBackgroundResource(getScoreBackground(item.score))
        } else {
            holder.score.visibility = View.GONE
        }

        if (item.isSingleAnime) {
            holder.episode.visibility = if (item.duration.isEmpty()) View.GONE else View.VISIBLE
            holder.episode.text = item.duration
        } else {
            // For a series, total 12 and current episode 5 give 5/12, while an empty or ??? total
            // gives Ep 5; the badge is hidden when the current episode is 0 or less. A single
            // anime shows its duration instead.
            holder.episode.text = if (item.totalEpisodes.isNotEmpty() && item.totalEpisodes != "???") {
                "${item.currentEpisode}/${item.totalEpisodes}"
            } else {
                "Ep ${item.currentEpisode}"
            }
            holder.episode.visibility = if (item.currentEpisode <= 0) View.GONE else View.VISIBLE
        }

        holder.root.setOnClickListener {
            launchDetail(holder.root.context as Activity, holder.thumb, item)
        }

        if (focusEnabled) {
            holder.root.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    highlightItem(v)
                } else {
                    clearHighlight(v)
                }
            }
        }
    }

    fun clearHighlight(view: View) {
        view.findViewById<LinearLayout>(R.id.root).setBackgroundColor(Color.TRANSPARENT)
        view.findViewById<TextView>(R.id.title)
            .setTextColor(ContextCompat.getColor(view.context, R.color.item_title))
        view.animate().scaleX(1.0f).scaleY(1.0f).start()
    }

    fun getScoreBackground(score: String): Int {
        // A score of 8 or more is high, from 5 up to under 8 medium, lower low, so 8.5 is high and
        // 6.2 medium; text that is not a number, such as N/A, makes toFloat throw and falls back
        // to low.
        return try {
            when {
                score.toFloat() >= 8 -> R.drawable.bg_score_high
                score.toFloat() >= 5 -> R.drawable.bg_score_medium
                else -> R.drawable.bg_score_low
            }
        } catch (e: Exception) {
            R.drawable.bg_score_low
        }
    }

    fun highlightItem(view: View) {
        view.findViewById<LinearLayout>(R.id.root)
            .setBackgroundColor(ContextCompat.getColor(view.context, R.color.item_focused_background))
        view.findViewById<TextView>(R.id.title)
            .setTextColor(ContextCompat.getColor(view.context, R.color.item_focused_title))
        // Focus enlarges the card by 20 percent, and clearHighlight scales it back to 1.0.
        view.animate().scaleX(1.2f).scaleY(1.2f).start()
    }
}
