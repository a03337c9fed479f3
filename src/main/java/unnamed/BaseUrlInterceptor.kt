/*
 * An OkHttp interceptor that copies each request, adds User-Agent and Cookie headers where the
 * request lacks them, and sends it on. The private constructor's flag decides between a fixed user
 * agent and the one saved with the site's cookies.
 */
package unnamed

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds a user agent and the cookies CookieStore holds for the site's base URL to every request
 * that does not set them itself. Without a user agent given, the one stored with the cookies is
 * sent (a WebView's cookies hold only for its own user agent), else a browser one picked once as
 * UserAgents.random(mobile) does.
 */
class BaseUrlInterceptor private constructor(
    private val baseUrl: String,
    private val userAgent: String,
    private val storedUserAgent: Boolean
) : Interceptor {

    constructor(baseUrl: String, userAgent: String) : this(baseUrl, userAgent, false)

    constructor(baseUrl: String, mobile: Boolean = true) : this(baseUrl, UserAgents.random(mobile), true)

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val builder = request.newBuilder()
        if (request.header("User-Agent") == null) {
            // The key matches what CookieStore.saveUserAgent writes for the same URL; an
            // interceptor built with a fixed agent never reads it.
            val stored = if (!storedUserAgent) "" else Preferences.getString(baseUrl + "_useragent")
            builder.header("User-Agent", stored.ifEmpty { userAgent })
        }
        val cookies = CookieStore.getCookies(baseUrl)
        // Cookies are read on every request, so a later WebView capture takes effect without
        // rebuilding the client.
        if (request.header("Cookie") == null && cookies.isNotEmpty()) {
            builder.header("Cookie", cookies)
        }
        return chain.proceed(builder.build())
    }
}
