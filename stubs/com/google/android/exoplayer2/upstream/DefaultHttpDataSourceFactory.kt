// Stand-in for ExoPlayer 2's DefaultHttpDataSourceFactory and DefaultHttpDataSource (not served by any
// registry): makes HTTP data sources carrying the user agent and the default request headers.
package com.google.android.exoplayer2.upstream

class DefaultHttpDataSourceFactory(
    private val userAgent: String,
    private val listener: TransferListener?,
    connectTimeoutMillis: Int,
    readTimeoutMillis: Int,
    allowCrossProtocolRedirects: Boolean,
) : DataSource.Factory {
    /** Headers sent on every request of the data sources made from now on. */
    val defaultRequestProperties: MutableMap<String, String> = LinkedHashMap()

    override fun createDataSource(): DataSource =
        DefaultHttpDataSource(userAgent, HashMap(defaultRequestProperties))
}

class DefaultHttpDataSource(
    val userAgent: String,
    val requestProperties: Map<String, String>,
) : DataSource
