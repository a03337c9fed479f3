package xyz.pridatra.esp.anime.utils

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import unnamed.Preferences
import xyz.pridatra.esp.anime.api.AnimeSource
import xyz.pridatra.esp.anime.view.BaseActivity

@RunWith(RobolectricTestRunner::class)
class AppConfigTest {
    @Test
    fun aStoredUrlPointsTheSourceElsewhere() {
        // A screen's onCreate is what gives the settings their context.
        Robolectric.buildActivity(BaseActivity::class.java).create()
        assertEquals("https://www3.animeflv.net", AnimeSource.ANIMEFLV.url)
        Preferences.putString("animeflv", "http://127.0.0.1:8080")
        assertEquals("http://127.0.0.1:8080", AnimeSource.ANIMEFLV.getUrl())
        assertEquals("", AppConfig.getString("jkanime"))
        assertEquals("https://jkanime.net", AnimeSource.JKANIME.url)
    }

    @Test
    fun sourceListsAreReadFromStoredNames() {
        Robolectric.buildActivity(BaseActivity::class.java).create()
        assertEquals(listOf(AnimeSource.ANIMEONLINE), AppConfig.webViewSources())
        assertEquals(emptyList<AnimeSource>(), AppConfig.unsupportedSources())
        Preferences.putString("unsupported_sources", "animeflv, jkanime,unknown")
        assertEquals(listOf(AnimeSource.ANIMEFLV, AnimeSource.JKANIME), AppConfig.unsupportedSources())
    }
}
