// Stand-in for ExoPlayer 2's MediaSource (not served by any registry): a media to play, by URI, read
// through a DataSource.Factory.
package com.google.android.exoplayer2.source

import android.net.Uri
import com.google.android.exoplayer2.upstream.DataSource

interface MediaSource {
    val uri: Uri
    val dataSourceFactory: DataSource.Factory
}
