/*
 * Tests Loader's matching rules through DetailsLoader, a minimal Loader subclass. DetailsLoader
 * records each search keyword and finds nothing, and its resolveAnime swaps in a prepared anime by
 * id. Candidates that differ in title, single flag, year and source are compared against raw. The
 * tests also check the keywords of the follow-up search, episode filtering, and the season rule of
 * AnimeOnlineLoader.
 */
package xyz.pridatra.esp.anime.api

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.AnimeOnlineLoader
import xyz.pridatra.esp.anime.model.Anime
import xyz.pridatra.esp.anime.model.Episode

/**
 * The rules by which Loader.findMatchingAnime accepts an anime of another source as the same one.
 */
@RunWith(RobolectricTestRunner::class)
class LoaderMatchingTest {
    /** A source whose details page turns a search entry into the anime given for its id. */
    private class DetailsLoader(
        private val details: Map<String, Anime> = emptyMap(),
        override val animeSource: AnimeSource = AnimeSource.TIOANIME
    ) : Loader() {
        /**
         * Keywords passed to searchAnimes in call order, so a test can see which searches
         * getLinkPlayObservable made.
         */
        val keywords = ArrayList<String>()
        override fun loadEpisodes(anime: Anime, episodeTitle: String) = anime.episodes
        override fun searchAnimes(keyword: String) = emptyList<Anime>().also { keywords.add(keyword) }
        /**
         * An entry with no prepared details resolves to itself.
         */
        override fun resolveAnime(anime: Anime) = details[anime.id] ?: anime
    }

    private fun anime(
        id: String, title: String, single: Boolean = false, year: String = "2013",
        english: String = "", original: String = "", source: AnimeSource = AnimeSource.TIOANIME
    ) = Anime(id, title, "", single, "", year = year, englishName = english, originalName = original, animeSource = source)

    /**
     * The reference anime: a series from 2013 whose title has a (TV) suffix, with both an English
     * and an original name.
     */
    private val raw = anime("mal", "Shingeki no Kyojin (TV)", english = "Attack on Titan", original = "進撃の巨人",
        source = AnimeSource.MYANIMELIST)

    @Test
    fun titlesMatchByCleanedTitleEnglishOrOriginalName() {
        val loader = DetailsLoader()
        // Case and the (TV) suffix do not count when titles are compared.
        assertTrue(loader.isMatchingTitle(raw, anime("1", "shingeki no kyojin")))
        assertTrue(loader.isMatchingTitle(raw, anime("2", "Attack on Titan")))
        assertTrue(loader.isMatchingTitle(raw, anime("3", "Kyojin", english = "attack on titan")))
        assertTrue(loader.isMatchingTitle(raw, anime("4", "Other", original = "進撃の巨人")))
        // Extra words, such as a season suffix, make the titles differ.
        assertFalse(loader.isMatchingTitle(raw, anime("5", "Shingeki no Kyojin Season 2")))
    }

    @Test
    fun aSingleAnimeNeverMatchesASeriesAndTheStartYearMustAgree() {
        val loader = DetailsLoader()
        assertNull(loader.findMatchingAnime(raw, listOf(anime("1", "Shingeki no Kyojin", single = true))))
        assertNull(loader.findMatchingAnime(raw, listOf(anime("2", "Shingeki no Kyojin", year = "2014"))))
        // An empty year cannot agree with 2013, so the entry is rejected.
        assertNull(loader.findMatchingAnime(raw, listOf(anime("3", "Shingeki no Kyojin", year = ""))))
        val good = anime("4", "Shingeki no Kyojin", year = "2013-04-07")
        // A date beginning with 2013 agrees with the year 2013. The first candidate in list order
        // that passes is returned.
        assertSame(good, loader.findMatchingAnime(raw, listOf(anime("5", "Other"), good)))
    }

    @Test
    fun aMatchIsTheResolvedAnimeAndItsFullTitleIsComparedAgain() {
        val full = anime("short", "Shingeki no Kyojin")
        // The entry's short title does not match, but the anime resolved from its id does, and
        // that resolved object is returned.
        assertSame(full, DetailsLoader(mapOf("short" to full)).findMatchingAnime(raw, listOf(anime("short", "SnK"))))
    }

    @Test
    fun mundoDonghuaWaivesTheYearOnlyWhenItsSearchTitleMatches() {
        val donghua = anime("d1", "Shingeki no Kyojin", year = "2019", source = AnimeSource.MUNDODONGHUA)
        // A MUNDODONGHUA entry whose own search title matches is accepted despite its 2019 year.
        assertSame(donghua, DetailsLoader().findMatchingAnime(raw, listOf(donghua)))
        val resolved = anime("d2", "Shingeki no Kyojin", year = "2019", source = AnimeSource.MUNDODONGHUA)
        val entry = anime("d2", "SnK", year = "2019", source = AnimeSource.MUNDODONGHUA)
        // Here only the resolved title matches, so the year is not waived and 2019 rejects the
        // entry.
        assertNull(DetailsLoader(mapOf("d2" to resolved)).findMatchingAnime(raw, listOf(entry)))
    }

    @Test
    fun aSecondSearchUsesTheEnglishNameOrForMundoDonghuaItsShortForm() {
        // One episode makes index 0 valid for getLinkPlayObservable.
        val rawWithEpisode = raw.copy(englishName = "Attack on Titan Season 2").apply { episodes = mutableListOf(Episode("e", "1")) }
        val other = DetailsLoader()
        // With no search results, the stream emits a single empty list.
        assertEquals(listOf(emptyList<Any>()), other.getLinkPlayObservable(rawWithEpisode, 0).toList().blockingGet())
        // The first keyword is the title with the (TV) suffix cut, leaving a trailing space. The
        // second is the English name.
        assertEquals(listOf("Shingeki no Kyojin ", "Attack on Titan Season 2"), other.keywords)
        val donghua = DetailsLoader(animeSource = AnimeSource.MUNDODONGHUA)
        donghua.getLinkPlayObservable(rawWithEpisode, 0).blockingSubscribe()
        // For a MUNDODONGHUA loader, the second keyword is a cut-down English name instead of the
        // full one.
        assertEquals(listOf("Shingeki no Kyojin ", "Attack on "), donghua.keywords)
    }

    @Test
    fun episodesAreKeptByExactTitleAndAnimeOnlineAlsoBySeason() {
        val episodes = listOf(Episode("a", "1", season = 1), Episode("b", "10", season = 1), Episode("c", "1", season = 2))
        // The base rule keeps episodes whose title equals the wanted one exactly, so 10 is dropped
        // and the episode 1 of both seasons is kept.
        assertEquals(listOf("a", "c"), DetailsLoader().filterMatchingEpisodes(Episode("x", "1"), episodes).map { it.id })
        val animeOnline = AnimeOnlineLoader()
        // Season 0 (not named) stands for the first season.
        assertEquals(listOf("a"), animeOnline.filterMatchingEpisodes(Episode("x", "1"), episodes).map { it.id })
        // Asking for season 2 keeps only the season 2 match.
        assertEquals(listOf("c"), animeOnline.filterMatchingEpisodes(Episode("x", "1", season = 2), episodes).map { it.id })
    }
}
