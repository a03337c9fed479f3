/*
 * Fixes the shape of the interstitial wrappers: each keeps the Context and Listener given at
 * construction, load does nothing unless overridden, and subclasses supply readiness, showing and
 * teardown.
 */
package unnamed

import android.content.Context

/**
 * Base of the network interstitials (Facebook, IronSource, MAX). load starts a load, the listener
 * hears the outcome, and showIfReady shows the ad once isReady.
 */
abstract class InterstitialWrapper(protected val context: Context, protected val listener: Listener) {

    interface Listener {
        fun onAdLoaded()

        fun onAdFailed()

        fun onAdShowed()

        fun onAdClosed()

        fun onAdClicked()
    }

    open fun load() {}

    abstract fun isReady(): Boolean

    abstract fun showIfReady()

    abstract fun destroy()
}
