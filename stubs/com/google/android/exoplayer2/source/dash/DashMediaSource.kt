// Stand-in for ExoPlayer 2's DashMediaSource (not served by any registry): a DASH manifest media source; it only keeps
// its URI and data source factory, nothing is read or decoded.
package com.google.android.exoplayer2.source.dash

import android.net.Uri
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.upstream.DataSource

class DashMediaSource(override val uri: Uri, override val dataSourceFactory: DataSource.Factory) : MediaSource {
    class Factory(private val dataSourceFactory: DataSource.Factory) {
        fun createMediaSource(uri: Uri) = DashMediaSource(uri, dataSourceFactory)
    }
}
