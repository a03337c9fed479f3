/*
 * Plain JUnit tests, without Robolectric, of the String extensions for regex lookups, base URLs,
 * server codes and quality labels.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Test

class StringRegexTest {
    private val page = "file: \"https://cdn.host.example/v/abc.m3u8\", label: \"1080p\""

    @Test
    fun findGroupGivesTheGroupOrTheDefault() {
        assertEquals("https://cdn.host.example/v/abc.m3u8", page.findGroup("file: \"([^\"]+)\"", 1))
        // When nothing matches, findGroup returns its default argument, which is the empty string
        // if none is passed.
        assertEquals("", page.findGroup("sources: \\[([^]]+)]", 1))
        assertEquals("none", page.findGroup("sources: \\[([^]]+)]", 1, "none"))
    }

    @Test
    fun findMatchGivesTheWholeMatchOrTheDefault() {
        assertEquals("label: \"1080p\"", page.findMatch("label: \"[^\"]+\""))
        assertEquals("", page.findMatch("eval\\(function"))
    }

    @Test
    fun baseUrlAndServerCodeComeFromTheHost() {
        val url = "https://streamhost.example/e/xyz"
        assertEquals("https://streamhost.example", url.extractBaseUrl())
        // The expected code is the first two letters of the host, in upper case.
        assertEquals("ST", url.getServerCode())
    }

    @Test
    fun qualityIsTheFirstNumberOr720() {
        assertEquals(1080, "1080p".parseQuality())
        // A label with no digits falls back to 720 unless another default is passed.
        assertEquals(720, "HD".parseQuality())
        assertEquals(480, "SD".parseQuality(480))
    }
}
