/*
 * Builds a native ad view in code inside a NativeAdLayout and exposes it through NativeAdsView.
 * loadAd attaches an anonymous SDK listener whose onAdLoaded reports to the NativeAdsListener and
 * then calls populateViews. populateViews rebuilds the layout with buildLayout, copies the ad's
 * text into it and registers the views for clicks. Every child view is a lazy field, so each
 * rebuild reuses the same instances. Colors or text set through the setters therefore persist
 * across rebuilds, except where populateViews overwrites them.
 */
package xyz.pridatra.esp.anime.ads.facebookwrapper

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdOptionsView
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdBase
import com.facebook.ads.NativeAdLayout
import com.facebook.ads.NativeAdListener
import tracker.AdTracker
import unnamed.DeviceUtils
import unnamed.NativeAdsListener
import unnamed.NativeAdsView
import xyz.pridatra.esp.anime.view.UpgradeVipActivity

class FacebookNativeAdsWrapper(
    context: Context,
    adUnitId: String,
    private val listener: NativeAdsListener
) : NativeAdLayout(context), NativeAdsView {

    /**
     * Read on each populateViews call, so a change takes effect only at the next populate.
     */
    var showSuggestRemoveAds = true

    /**
     * toInt truncates, so a conversion yielding 10.5 px gives a 10 px margin.
     */
    private val defaultMargin by lazy {
        DeviceUtils.dpToPx(context, 8f).toInt()
    }

    private val nativeAds by lazy {
        NativeAd(context, adUnitId)
    }

    /**
     * Generated ids let the RelativeLayout rules in buildLayout refer to this view.
     */
    private val title by lazy {
        TextView(context).apply {
            id = ViewCompat.generateViewId()
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            setTypeface(null, Typeface.BOLD)
            maxLines = 1
        }
    }

    private val description by lazy {
        TextView(context).apply {
            id = ViewCompat.generateViewId()
            setTextColor(Color.WHITE)
            alpha = .7f
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            setTypeface(null, Typeface.NORMAL)
            maxLines = 3
        }
    }

    private val mediaView by lazy {
        MediaView(context).apply {
            id = ViewCompat.generateViewId()
        }
    }

    private val adIcon by lazy {
        MediaView(context).apply {
            id = ViewCompat.generateViewId()
        }
    }

    private val cta by lazy {
        Button(context).apply {
            id = ViewCompat.generateViewId()
            setTextColor(Color.WHITE)
            setTypeface(null, Typeface.BOLD)
            background = createBackground(Color.parseColor("#4286f4"))
        }
    }

    /**
     * Has no generated id because no layout rule refers to it; its text comes only from
     * setTextRemoveAds.
     */
    private val removeAds by lazy {
        Button(context).apply {
            setTextColor(Color.BLACK)
            background = createBackground(Color.WHITE)
        }
    }

    /**
     * Returns a rounded rectangle with 4 dp corners filled with the given color, used as both
     * button backgrounds.
     */
    private fun createBackground(color: Int): Drawable {
        val drawable = GradientDrawable()
        drawable.cornerRadius = DeviceUtils.dpToPx(context, 4f)
        drawable.setColor(color)
        return drawable
    }

    /**
     * Receives the native ad and this layout, so it is tied to the same NativeAd instance that
     * loadAd uses.
     */
    private val adOptionsView by lazy {
        AdOptionsView(context, nativeAds, this)
    }

    /**
     * Lays out a new RelativeLayout: media on top with the options view at its top right, and the
     * 48 dp icon below the media. Title and description stack to the icon's right. The
     * call-to-action button sits right-aligned below the description, with the remove-ads button
     * to its left. Returns the new content view after making it this layout's only child.
     */
    fun buildLayout(): ViewGroup {
        // The child views are freed from the previous content view before they move to the new one.
        (mediaView.parent as? ViewGroup)?.removeAllViews()
        val contentView = RelativeLayout(context)
        contentView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )

        mediaView.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        contentView.addView(mediaView)

        // Added after the media view and given no vertical rule, so it sits at the top and draws
        // over the media's top-right corner.
        adOptionsView.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
        contentView.addView(adOptionsView)

        adIcon.layoutParams = RelativeLayout.LayoutParams(
            DeviceUtils.dpToPx(adIcon.context, 48f).toInt(),
            DeviceUtils.dpToPx(adIcon.context, 48f).toInt()
        ).apply {
            addRule(RelativeLayout.BELOW, mediaView.id)
            marginStart = defaultMargin
            marginEnd = defaultMargin
            topMargin = defaultMargin
        }
        contentView.addView(adIcon)

        title.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            addRule(RelativeLayout.BELOW, mediaView.id)
            addRule(RelativeLayout.RIGHT_OF, adIcon.id)
            topMargin = defaultMargin
            marginEnd = defaultMargin
            bottomMargin = defaultMargin
        }
        contentView.addView(title)

        description.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            addRule(RelativeLayout.BELOW, title.id)
            addRule(RelativeLayout.RIGHT_OF, adIcon.id)
            marginEnd = defaultMargin
            bottomMargin = defaultMargin
        }
        contentView.addView(description)

        cta.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            DeviceUtils.dpToPx(cta.context, 36f).toInt()
        ).apply {
            addRule(RelativeLayout.BELOW, description.id)
            addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            marginEnd = defaultMargin
            bottomMargin = defaultMargin
        }
        cta.setPadding(defaultMargin, 0, defaultMargin, 0)
        contentView.addView(cta)

        removeAds.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            DeviceUtils.dpToPx(removeAds.context, 36f).toInt()
        ).apply {
            addRule(RelativeLayout.BELOW, description.id)
            addRule(RelativeLayout.LEFT_OF, cta.id)
            marginEnd = defaultMargin
            bottomMargin = defaultMargin
        }
        removeAds.setPadding(defaultMargin, 0, defaultMargin, 0)
        contentView.addView(removeAds)
        // Detaches the previous content view from this layout before the new one is added.
        removeAllViews()
        addView(contentView)
        return contentView
    }

    /**
     * Rebuilds the layout first, so every populate yields a fresh content view around the same
     * child views.
     */
    fun populateViews() {
        buildLayout()

        // Clears the previous registration before registerViewForInteraction registers this layout
        // again at the end.
        nativeAds.unregisterView()
        title.text = nativeAds.advertiserName
        description.text = nativeAds.adBodyText
        if (nativeAds.hasCallToAction()) {
            cta.visibility = View.VISIBLE
            cta.text = nativeAds.adCallToAction
        } else {
            cta.visibility = View.GONE
        }

        removeAds.visibility = if (showSuggestRemoveAds) View.VISIBLE else View.GONE
        // Clicks on remove-ads open UpgradeVipActivity directly rather than through the ad SDK,
        // since removeAds is not in the registered view list.
        removeAds.setOnClickListener {
            openUpgradeVip(it)
        }

        // Only title and cta are passed as clickable views; mediaView and adIcon go in as the
        // media and icon views.
        nativeAds.registerViewForInteraction(this, mediaView, adIcon, listOf(
            title, cta
        ))
    }

    private fun openUpgradeVip(view: View) {
        UpgradeVipActivity.launch(context)
    }

    override fun loadAd() {
        // Media caching is set to ALL, while the listener's onMediaDownloaded does nothing.
        nativeAds.buildLoadAdConfig().withAdListener(object: NativeAdListener {
            override fun onMediaDownloaded(ad: Ad?) {

            }

            override fun onAdClicked(ad: Ad?) {
                listener.onAdClicked()
            }

            override fun onLoggingImpression(ad: Ad?) {
                listener.onImpression()
            }

            // The listener hears of the load before the views are filled with the ad's content.
            override fun onAdLoaded(ad: Ad?) {
                listener.onAdLoaded()
                populateViews()
            }

            override fun onError(ad: Ad?, error: AdError?) {
                listener.onAdFailed()
            }
        }).withMediaCacheFlag(NativeAdBase.MediaCacheFlag.ALL).build()
        AdTracker.onAdLoadRequested()
    }

    /**
     * Colors this NativeAdLayout itself, which sits behind the content view.
     */
    override fun setNativeBackgroundColor(color: Int) {
        setBackgroundColor(color)
    }

    /**
     * Overrides the white set at creation, and survives rebuilds because the same title view is
     * reused.
     */
    override fun setPrimaryTextColor(color: Int) {
        title.setTextColor(color)
    }

    override fun setSecondTextColor(color: Int) {
        description.setTextColor(color)
    }

    override fun setTextRemoveAds(text: String) {
        removeAds.text = text
    }
}
