// Stand-in for ExoPlayer 2's ExtractorMediaSource (not served by any registry): a progressive file (mp4 and the like) media source; it only keeps
// its URI and data source factory, nothing is read or decoded.
package com.google.android.exoplayer2.source

import android.net.Uri
import com.google.android.exoplayer2.upstream.DataSource

class ExtractorMediaSource(override val uri: Uri, override val dataSourceFactory: DataSource.Factory) : MediaSource {
    class Factory(private val dataSourceFactory: DataSource.Factory) {
        fun createMediaSource(uri: Uri) = ExtractorMediaSource(uri, dataSourceFactory)
    }
}
