/*
 * Small persistence helpers that store cookies and a user agent for each URL in Preferences;
 * BaseUrlInterceptor reads them back for outgoing requests.
 */
package unnamed

/**
 * Cookies and user agent captured by a WebView for a URL, kept in Preferences under the URL plus
 * "_cookies" or "_useragent" until the next capture overwrites them. A URL never captured reads "".
 */
object CookieStore {
    /**
     * The URL is used verbatim in the key, so the same address with and without a trailing slash
     * gives two entries.
     */
    fun saveCookies(cookies: String, url: String) = Preferences.putString(url + "_cookies", cookies)

    fun saveUserAgent(url: String, userAgent: String) = Preferences.putString(url + "_useragent", userAgent)

    fun getCookies(url: String): String = Preferences.getString(url + "_cookies")
}
