// Stand-in for ExoPlayer 2's DefaultHttpDataSourceFactory and DefaultHttpDataSource (not served by any
// registry): makes HTTP data sources carrying the user agent, timeouts and the default request headers.
package com.google.android.exoplayer2.upstream

class DefaultHttpDataSourceFactory(
    private val userAgent: String,
    private val listener: TransferListener?,
    private val connectTimeoutMillis: Int,
    private val readTimeoutMillis: Int,
    private val allowCrossProtocolRedirects: Boolean,
) : DataSource.Factory {
    /** Headers sent on every request of the data sources made from now on. */
    val defaultRequestProperties: MutableMap<String, String> = LinkedHashMap()

    override fun createDataSource(): DataSource =
        DefaultHttpDataSource(userAgent, connectTimeoutMillis, readTimeoutMillis, HashMap(defaultRequestProperties))
}

class DefaultHttpDataSource(
    val userAgent: String,
    val connectTimeoutMillis: Int,
    val readTimeoutMillis: Int,
    val requestProperties: Map<String, String>,
) : DataSource
