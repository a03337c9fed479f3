// Stand-in for ExoPlayer 2's DataSource (not served by any registry): where media bytes would be read from.
package com.google.android.exoplayer2.upstream

interface DataSource {
    fun interface Factory {
        fun createDataSource(): DataSource
    }
}
