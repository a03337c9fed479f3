/*
 * The constructor's context and listener are not stored here; subclasses receive them and keep
 * what they need. destroy does nothing unless a subclass overrides it.
 */
package xyz.pridatra.esp.anime.ads

import android.content.Context
import android.widget.RelativeLayout

/**
 * Base of the network banners (Facebook, IronSource, MAX). A subclass builds its network's banner
 * view, puts it into the parent in show and reports to its listener.
 */
abstract class BannerWrapper(context: Context, listener: Listener) {

    enum class BannerSize {
        SMALL,
        MEDIUM
    }

    interface Listener {
        fun onBannerLoaded()

        fun onBannerDisplayed()

        fun onBannerClick()

        fun onBannerLoadFailed()
    }

    abstract fun show(parent: RelativeLayout)

    open fun destroy() {}
}
