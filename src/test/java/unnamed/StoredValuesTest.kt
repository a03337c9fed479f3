/*
 * Checks that Preferences and CookieStore read back what they wrote, on the application of a
 * Robolectric run.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoredValuesTest {
    @Before
    fun setUp() {
        Preferences.init(RuntimeEnvironment.getApplication())
    }

    @Test
    fun premiumIsOneValueWhicheverWayItIsWritten() {
        assertFalse(Preferences.isPremium())
        // BillingUtils writes isSubscribed, PremiumActivity calls setPremium; screens read isPremium().
        Preferences.isSubscribed = true
        // isPremium follows isSubscribed, and setPremium writes isSubscribed, so in these steps
        // the two always agree.
        assertTrue(Preferences.isPremium())
        Preferences.setPremium(false)
        assertFalse(Preferences.isPremium())
        assertFalse(Preferences.isSubscribed)
        Preferences.setPremium(true)
        assertTrue(Preferences.isSubscribed)
    }

    @Test
    fun cookiesSavedForAUrlAreReadBack() {
        val site = "https://site.example"
        CookieStore.saveCookies("a=1", site)
        assertEquals("a=1", CookieStore.getCookies(site))
        CookieStore.saveCookies("b=2", site)
        // A second save for the same URL replaces the first one rather than adding to it.
        assertEquals("b=2", CookieStore.getCookies(site))
        // A URL with nothing saved gives the empty string, not null.
        assertEquals("", CookieStore.getCookies("https://other.example"))
        // The same key AnimeOnlineLoader writes the user agent under.
        CookieStore.saveUserAgent(site, "Agent/1")
        // The user agent lands in Preferences under the URL followed by _useragent.
        assertEquals("Agent/1", Preferences.getString(site + "_useragent"))
    }
}
