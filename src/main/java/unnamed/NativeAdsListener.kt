/*
 * Callback contract for native ad events: load success, failure, click and impression.
 */
package unnamed

interface NativeAdsListener {
    fun onAdLoaded()

    fun onAdFailed()

    fun onAdClicked()

    fun onImpression()
}
