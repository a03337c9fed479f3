package unnamed

import okhttp3.Cookie
import okhttp3.HttpUrl

interface CookieJar {
    /**
     * Saves [cookies] from an HTTP response to this store.
     */
    fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>)

    /**
     * Returns cookies to be included in an HTTP request to [url]. This method should return a
     * (possibly empty) list.
     */
    fun loadForRequest(url: HttpUrl): List<Cookie>

    companion object {
        /** A cookie jar that never accepts any cookies. */
        @JvmField val NO_COOKIES: CookieJar = NoCookies()

        // Keeps nothing: saveFromResponse drops every cookie, so loadForRequest always returns an
        // empty list and never null.
        private class NoCookies : CookieJar {
            override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            }

            override fun loadForRequest(url: HttpUrl): List<Cookie> = emptyList()
        }
    }
}
