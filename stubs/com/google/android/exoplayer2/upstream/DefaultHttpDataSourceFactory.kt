// Stand-in for ExoPlayer 2's DefaultHttpDataSourceFactory and DefaultHttpDataSource (not served by any
// registry): makes HTTP data sources carrying the default request headers.
package com.google.android.exoplayer2.upstream

/**
 * Ignores all five constructor arguments, which the real factory passes on to its sources.
 */
class DefaultHttpDataSourceFactory(
    userAgent: String,
    listener: TransferListener?,
    connectTimeoutMillis: Int,
    readTimeoutMillis: Int,
    allowCrossProtocolRedirects: Boolean,
) : DataSource.Factory {
    /** Headers sent on every request of the data sources made from now on. */
    val defaultRequestProperties: MutableMap<String, String> = LinkedHashMap()

    override fun createDataSource(): DataSource =
        DefaultHttpDataSource(HashMap(defaultRequestProperties))
}

class DefaultHttpDataSource(val requestProperties: Map<String, String>) : DataSource
