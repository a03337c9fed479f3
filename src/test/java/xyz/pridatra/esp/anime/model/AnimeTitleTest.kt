/*
 * Checks the title forms on Anime: normalizedTitle removes bracketed tags and punctuation,
 * cleanEnglishName removes the season word, and shortName keeps the first ten characters of the
 * clean English name ("Demon Slayer 2" gives "Demon Slay").
 */
package xyz.pridatra.esp.anime.model

import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * The title forms Loader.isMatchingTitle compares across sources.
 */
class AnimeTitleTest {
    private fun anime(title: String, englishName: String = "") =
        Anime("1", title, "", false, "", englishName = englishName)

    @Test
    fun normalizedTitleDropsTagsAndPunctuation() {
        assertEquals("Shingeki no Kyojin", anime("Shingeki no Kyojin (Ss2) (TV)").normalizedTitle)
        // Example: ":" becomes a space, " - " and "!" are removed and the spaces are collapsed, so
        // "Re:Zero - Kara! (2016)" gives "Re Zero Kara".
        assertEquals("Re Zero Kara", anime("Re:Zero - Kara! (2016)").normalizedTitle)
        assertEquals("Kimetsu no Yaiba", anime("[Sub] Kimetsu no Yaiba").normalizedTitle)
    }

    @Test
    fun englishFormsDropTheSeasonWordAndShortNameKeepsTenChars() {
        val raw = anime("Kimetsu", englishName = "Demon Slayer 2nd Season")
        assertEquals("Demon Slayer 2", raw.cleanEnglishName)
        assertEquals("Demon Slay", raw.shortName)
    }
}
