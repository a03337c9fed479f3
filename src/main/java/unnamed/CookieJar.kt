package unnamed

interface CookieJar {
    /**
     * Saves [cookies] from an HTTP response to this store.
     */
    fun saveFromResponse(url: y21, cookies: List<x00>)

    /**
     * Returns cookies to be included in an HTTP request to [url]. This method should return a
     * (possibly empty) list.
     */
    fun loadForRequest(url: y21): List<x00>

    companion object {
        /** A cookie jar that never accepts any cookies. */
        @JvmField val NO_COOKIES: CookieJar = NoCookies()

        // Keeps nothing: saveFromResponse drops every cookie, so loadForRequest always returns an
        // empty list and never null.
        private class NoCookies : CookieJar {
            override fun saveFromResponse(url: y21, cookies: List<x00>) {
            }

            override fun loadForRequest(url: y21): List<x00> = emptyList()
        }
    }
}
