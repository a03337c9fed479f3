/*
 * Writes Anime to a Parcel and reads it back through its CREATOR, then expects the result to equal
 * the original. The nested lists use every field, and null is set apart from an empty list in
 * several places.
 */
package xyz.pridatra.esp.anime.model

import android.os.Parcel
import android.os.Parcelable
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.pridatra.esp.anime.api.AnimeSource

@RunWith(RobolectricTestRunner::class)
class ParcelTest {
    private fun <T : Parcelable> roundTrip(value: T, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        // Writing leaves the position at the end, so the parcel must be rewound before reading.
        // Otherwise the creator would read past the data.
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    /**
     * Every LinkPlay field gets a non-default value, so any field skipped when writing or reading
     * shows up as a mismatch.
     */
    private val link = LinkPlay("https://cdn.example/v.m3u8", "[AH] server", 1080, 12, "c=1", "https://ref.example/",
        true, "bytes=0-", "sub.vtt", "https://ref.example", "vtt", true, true, "agent", "hls")

    @Test
    fun animeKeepsEveryFieldOfItsNestedListsAndTellsNullFromEmpty() {
        val episode = Episode("7", "Episode 7", "https://site.example/e/7", mutableListOf(link, link.copy(quality = 480)),
            null, true, 2, "2019")
        // Sets seasonsReleated to null here and to an empty list on the outer Anime, so mixing up
        // null and empty fails the comparison.
        val related = Anime("2", "Other", "t2", false, "7.1", seasonsReleated = null)
        val anime = Anime("1", "Title", "thumb", false, "8.5", "12", 3, "24m", "cover", "9", "100", "2019", "5k",
            false, "desc", "url", "slug",
            categories = mutableListOf(Category("c", "Action", ColorCategory(1, 2), AnimeSource.JKANIME)),
            seasons = mutableListOf(Season("s1", "Season 1", true)),
            episodes = mutableListOf(episode),
            suggestions = mutableListOf(related),
            animeSource = AnimeSource.MYANIMELIST, lastChanged = 42L, seasonsReleated = mutableListOf(),
            originalName = null, englishName = "English", isDub = true)
        val back = roundTrip(anime, Anime.CREATOR)
        assertEquals(anime, back)
    }
}
