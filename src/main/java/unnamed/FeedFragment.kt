/*
 * Factory returning a new TopAnimeFragment on every call.
 */
package unnamed

import androidx.fragment.app.Fragment

/**
 * The home tab: the top TV anime.
 */
object FeedFragment {
    fun create(): Fragment = TopAnimeFragment()
}
