/*
 * Callback contract LinkPlayAdapter calls with the tapped row's LinkPlay.
 */
package unnamed

import xyz.pridatra.esp.anime.model.LinkPlay

interface LinkPlayClickListener {
    fun onLinkPlayClick(linkPlay: LinkPlay)
}
