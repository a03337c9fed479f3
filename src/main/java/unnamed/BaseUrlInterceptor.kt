package unnamed

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the user agent and the cookies stored in CookieStore for the site's base URL to every
 * request that does not set them itself. The Boolean picks the user agent as UserAgent.get does.
 */
class BaseUrlInterceptor(private val baseUrl: String, private val userAgent: String) : Interceptor {

    constructor(baseUrl: String, mobile: Boolean = true) : this(baseUrl, UserAgent.get(mobile))

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val builder = request.newBuilder()
        if (request.header("User-Agent") == null) {
            builder.header("User-Agent", userAgent)
        }
        val cookies = CookieStore.getCookies(baseUrl)
        if (request.header("Cookie") == null && cookies.isNotEmpty()) {
            builder.header("Cookie", cookies)
        }
        return chain.proceed(builder.build())
    }
}
