/*
 * Supplies fixed catalog data built in code: two lists of AnimeF entries and one shuffled list of
 * Poster wrappers around drawable resource ids. Each entry pairs a string id with the matching
 * animeN drawable, the animeN title, genre, year and summary from AnimeStrings, and a score
 * written as text. Set A covers ids 1 to 17 and set B covers ids 18 to 24, while the poster list
 * covers drawables 1 to 36, so posters 25 to 36 have no AnimeF entry here. Every call builds fresh
 * lists, so a caller can change one without affecting later calls.
 */
package unnamed

import java.util.Collections
import xyz.pridatra.esp.anime.R
import xyz.pridatra.esp.anime.view.fdata.model.AnimeF

/**
 * The class body holds only the companion object and no state, so its functions are called on the
 * class without an instance.
 */
class  AnimeListProvider {

    companion object {
        /**
         * Returns 17 entries in ascending id order from "1" to "17". The list is rebuilt on each
         * call, so two calls never share a list or its entries.
         */
        fun getAnimeSetA(): ArrayList<AnimeF> {
            // A plain ArrayList rather than a read-only list, so the caller receives a mutable
            // list it owns.
            val animeList = ArrayList<AnimeF>()

            // The arguments are the id, the drawable id as text, the AnimeStrings title, genre,
            // year and summary, and the score, and the id, the drawable number and the
            // AnimeStrings prefix all use the same N, here 1. R.drawable.anime1 is an Int resource
            // id, and toString() turns it into its decimal text, so any use of it as an image
            // needs it parsed back with toInt().
            animeList.add(
                AnimeF(
                    "1",
                    R.drawable.anime1.toString(),
                    AnimeStrings.anime1Title,
                    AnimeStrings.anime1Genre,
                    AnimeStrings.anime1Year,
                    AnimeStrings.anime1Summary,
                    "8.88"
                )
            )
            // Entries keep the order of these calls, so list index i holds id i + 1; index 1 here
            // holds id "2".
            animeList.add(
                AnimeF(
                    "2",
                    R.drawable.anime2.toString(),
                    AnimeStrings.anime2Title,
                    AnimeStrings.anime2Genre,
                    AnimeStrings.anime2Year,
                    AnimeStrings.anime2Summary,
                    "9.33"
                )
            )
            animeList.add(
                AnimeF(
                    "3",
                    R.drawable.anime3.toString(),
                    AnimeStrings.anime3Title,
                    AnimeStrings.anime3Genre,
                    AnimeStrings.anime3Year,
                    AnimeStrings.anime3Summary,
                    "3.1"
                )
            )
            animeList.add(
                AnimeF(
                    "4",
                    R.drawable.anime4.toString(),
                    AnimeStrings.anime4Title,
                    AnimeStrings.anime4Genre,
                    AnimeStrings.anime4Year,
                    AnimeStrings.anime4Summary,
                    "6.7"
                )
            )
            animeList.add(
                AnimeF(
                    "5",
                    R.drawable.anime5.toString(),
                    AnimeStrings.anime5Title,
                    AnimeStrings.anime5Genre,
                    AnimeStrings.anime5Year,
                    AnimeStrings.anime5Summary,
                    "5.16"
                )
            )
            animeList.add(
                AnimeF(
                    "6",
                    R.drawable.anime6.toString(),
                    AnimeStrings.anime6Title,
                    AnimeStrings.anime6Genre,
                    AnimeStrings.anime6Year,
                    AnimeStrings.anime6Summary,
                    "5.25"
                )
            )
            animeList.add(
                AnimeF(
                    "7",
                    R.drawable.anime7.toString(),
                    AnimeStrings.anime7Title,
                    AnimeStrings.anime7Genre,
                    AnimeStrings.anime7Year,
                    AnimeStrings.anime7Summary,
                    "7.9"
                )
            )
            animeList.add(
                AnimeF(
                    "8",
                    R.drawable.anime8.toString(),
                    AnimeStrings.anime8Title,
                    AnimeStrings.anime8Genre,
                    AnimeStrings.anime8Year,
                    AnimeStrings.anime8Summary,
                    "8.35"
                )
            )
            animeList.add(
                AnimeF(
                    "9",
                    R.drawable.anime9.toString(),
                    AnimeStrings.anime9Title,
                    AnimeStrings.anime9Genre,
                    AnimeStrings.anime9Year,
                    AnimeStrings.anime9Summary,
                    "9.89"
                )
            )
            // Ids are strings, so sorting these entries by id text would put "10" before "2"; the
            // list relies on insertion order instead.
            animeList.add(
                AnimeF(
                    "10",
                    R.drawable.anime10.toString(),
                    AnimeStrings.anime10Title,
                    AnimeStrings.anime10Genre,
                    AnimeStrings.anime10Year,
                    AnimeStrings.anime10Summary,
                    "9.23"
                )
            )

            animeList.add(
                AnimeF(
                    "11",
                    R.drawable.anime11.toString(),
                    AnimeStrings.anime11Title,
                    AnimeStrings.anime11Genre,
                    AnimeStrings.anime11Year,
                    AnimeStrings.anime11Summary,
                    "4.4"
                )
            )
            animeList.add(
                AnimeF(
                    "12",
                    R.drawable.anime12.toString(),
                    AnimeStrings.anime12Title,
                    AnimeStrings.anime12Genre,
                    AnimeStrings.anime12Year,
                    AnimeStrings.anime12Summary,
                    "7.49"
                )
            )
            animeList.add(
                AnimeF(
                    "13",
                    R.drawable.anime13.toString(),
                    AnimeStrings.anime13Title,
                    AnimeStrings.anime13Genre,
                    AnimeStrings.anime13Year,
                    AnimeStrings.anime13Summary,
                    "9.9"
                )
            )
            animeList.add(
                AnimeF(
                    "14",
                    R.drawable.anime14.toString(),
                    AnimeStrings.anime14Title,
                    AnimeStrings.anime14Genre,
                    AnimeStrings.anime14Year,
                    AnimeStrings.anime14Summary,
                    "8.17"
                )
            )
            animeList.add(
                AnimeF(
                    "15",
                    R.drawable.anime15.toString(),
                    AnimeStrings.anime15Title,
                    AnimeStrings.anime15Genre,
                    AnimeStrings.anime15Year,
                    AnimeStrings.anime15Summary,
                    "8.52"
                )
            )
            animeList.add(
                AnimeF(
                    "16",
                    R.drawable.anime16.toString(),
                    AnimeStrings.anime16Title,
                    AnimeStrings.anime16Genre,
                    AnimeStrings.anime16Year,
                    AnimeStrings.anime16Summary,
                    "6.97"
                )
            )
            animeList.add(
                AnimeF(
                    "17",
                    R.drawable.anime17.toString(),
                    AnimeStrings.anime17Title,
                    AnimeStrings.anime17Genre,
                    AnimeStrings.anime17Year,
                    AnimeStrings.anime17Summary,
                    "8.24"
                )
            )
            // Returns the list with exactly the 17 entries added above; nothing removes or
            // reorders them.
            return animeList
        }

        /**
         * Continues the ids from "18" through "24", seven entries, sharing no id with
         * getAnimeSetA, so joining both sets gives 24 distinct ids.
         */
        fun getAnimeSetB(): ArrayList<AnimeF> {
            val animeList2 = ArrayList<AnimeF>()

            // Same argument layout as in getAnimeSetA, with N equal to 18 here.
            animeList2.add(
                AnimeF(
                    "18",
                    R.drawable.anime18.toString(),
                    AnimeStrings.anime18Title,
                    AnimeStrings.anime18Genre,
                    AnimeStrings.anime18Year,
                    AnimeStrings.anime18Summary,
                    "9.99"
                )
            )
            animeList2.add(
                AnimeF(
                    "19",
                    R.drawable.anime19.toString(),
                    AnimeStrings.anime19Title,
                    AnimeStrings.anime19Genre,
                    AnimeStrings.anime19Year,
                    AnimeStrings.anime19Summary,
                    "7.12"
                )
            )
            animeList2.add(
                AnimeF(
                    "20",
                    R.drawable.anime20.toString(),
                    AnimeStrings.anime20Title,
                    AnimeStrings.anime20Genre,
                    AnimeStrings.anime20Year,
                    AnimeStrings.anime20Summary,
                    "8.67"
                )
            )
            // "8.60" keeps its trailing zero because scores are strings: it equals 8.6 only after
            // numeric parsing, while a text comparison with "8.6" finds them different.
            animeList2.add(
                AnimeF(
                    "21",
                    R.drawable.anime21.toString(),
                    AnimeStrings.anime21Title,
                    AnimeStrings.anime21Genre,
                    AnimeStrings.anime21Year,
                    AnimeStrings.anime21Summary,
                    "8.60"
                )
            )
            animeList2.add(
                AnimeF(
                    "22",
                    R.drawable.anime22.toString(),
                    AnimeStrings.anime22Title,
                    AnimeStrings.anime22Genre,
                    AnimeStrings.anime22Year,
                    AnimeStrings.anime22Summary,
                    "8.7"
                )
            )
            animeList2.add(
                AnimeF(
                    "23",
                    R.drawable.anime23.toString(),
                    AnimeStrings.anime23Title,
                    AnimeStrings.anime23Genre,
                    AnimeStrings.anime23Year,
                    AnimeStrings.anime23Summary,
                    "6.37"
                )
            )
            animeList2.add(
                AnimeF(
                    "24",
                    R.drawable.anime24.toString(),
                    AnimeStrings.anime24Title,
                    AnimeStrings.anime24Genre,
                    AnimeStrings.anime24Year,
                    AnimeStrings.anime24Summary,
                    "9.34"
                )
            )
            // Returns seven entries; list index i holds id i + 18, so index 0 is "18" and index 6
            // is "24".
            return animeList2
        }

        /**
         * Builds 36 Poster wrappers for drawables anime1 to anime36 and returns them in random
         * order; unlike the AnimeF lists, the ids stay Int resource ids.
         */
        fun getShuffledPosterIds(): ArrayList<Poster> {
            // Filled in ascending drawable order before the shuffle, with each of the 36 ids
            // appearing once.
            val posterIds = ArrayList<Poster>()
            posterIds.add(Poster(R.drawable.anime1))
            posterIds.add(Poster(R.drawable.anime2))
            posterIds.add(Poster(R.drawable.anime3))
            posterIds.add(Poster(R.drawable.anime4))
            posterIds.add(Poster(R.drawable.anime5))
            posterIds.add(Poster(R.drawable.anime6))
            posterIds.add(Poster(R.drawable.anime7))
            posterIds.add(Poster(R.drawable.anime8))
            posterIds.add(Poster(R.drawable.anime9))
            posterIds.add(Poster(R.drawable.anime10))
            posterIds.add(Poster(R.drawable.anime11))
            posterIds.add(Poster(R.drawable.anime12))
            posterIds.add(Poster(R.drawable.anime13))
            posterIds.add(Poster(R.drawable.anime14))
            posterIds.add(Poster(R.drawable.anime15))
            posterIds.add(Poster(R.drawable.anime16))
            posterIds.add(Poster(R.drawable.anime17))
            // From anime18 to anime24 these drawables match the entries of getAnimeSetB.
            posterIds.add(Poster(R.drawable.anime18))
            posterIds.add(Poster(R.drawable.anime19))
            posterIds.add(Poster(R.drawable.anime20))
            posterIds.add(Poster(R.drawable.anime21))
            posterIds.add(Poster(R.drawable.anime22))
            posterIds.add(Poster(R.drawable.anime23))
            posterIds.add(Poster(R.drawable.anime24))
            // Drawables anime25 to anime36 are reachable only through this poster list, not
            // through either AnimeF set.
            posterIds.add(Poster(R.drawable.anime25))
            posterIds.add(Poster(R.drawable.anime26))
            posterIds.add(Poster(R.drawable.anime27))
            posterIds.add(Poster(R.drawable.anime28))
            posterIds.add(Poster(R.drawable.anime29))
            posterIds.add(Poster(R.drawable.anime30))
            posterIds.add(Poster(R.drawable.anime31))
            posterIds.add(Poster(R.drawable.anime32))
            posterIds.add(Poster(R.drawable.anime33))
            posterIds.add(Poster(R.drawable.anime34))
            posterIds.add(Poster(R.drawable.anime35))
            posterIds.add(Poster(R.drawable.anime36))
            // Collections.shuffle uses its default random source, so the order can change between
            // calls while the same 36 posters remain, none added or dropped.
            Collections.shuffle(posterIds)
            // Returns the shuffled list itself, newly built on each call.
            return posterIds
        }

    }
}
