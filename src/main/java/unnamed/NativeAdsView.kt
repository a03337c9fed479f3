/*
 * Implementations take colours as Int values and the remove-ads label as text, and start their
 * request on loadAd.
 */
package unnamed

/**
 * A native ad view of one network (Facebook, MAX) with the colours the host screen gives it.
 */
interface NativeAdsView {
    fun loadAd()

    fun setNativeBackgroundColor(color: Int)

    fun setPrimaryTextColor(color: Int)

    fun setSecondTextColor(color: Int)

    fun setTextRemoveAds(text: String)
}
