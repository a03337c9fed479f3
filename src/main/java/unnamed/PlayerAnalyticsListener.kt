package unnamed

import com.google.android.exoplayer2.analytics.AnalyticsListener

/**
 * The player's analytics listener: size, state, error and first-frame events of the video view.
 */
interface PlayerAnalyticsListener : AnalyticsListener
