/*
 * Adds one header to each request of a client before passing the request on down the chain.
 */
package unnamed

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Gives every request without a Referer header the site's base URL as Referer. A Referer the API
 * passes itself is kept.
 */
class RefererInterceptor(private val baseUrl: String) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // A Referer set through an @Header parameter wins, so an API method can send the previous
        // page instead of the site root.
        if (request.header("Referer") != null) {
            return chain.proceed(request)
        }
        return chain.proceed(request.newBuilder().header("Referer", baseUrl).build())
    }
}
