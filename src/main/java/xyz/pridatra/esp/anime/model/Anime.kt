/*
 * Holds one anime's metadata together with its categories, seasons, episodes, suggestions and
 * related seasons, and offers several derived forms of its title and English name. Those forms
 * differ only in which markers and punctuation they remove, and in whether they collapse spaces or
 * cut the result to ten characters. The object also travels across Android Parcels. writeToParcel
 * writes fields in a fixed order, and AnimeCreator.createFromParcel must read them back in exactly
 * that order. The init block runs after every construction, including parcel reads, so it can
 * override a passed currentEpisode.
 */
package xyz.pridatra.esp.anime.model

import android.os.Parcel
import android.os.Parcelable
import java.util.Random
import xyz.pridatra.esp.anime.api.AnimeSource
import xyz.pridatra.esp.anime.api.Loader

/**
 * As a data class, equals and hashCode cover every constructor property, including the mutable
 * lists. Adding an episode or suggestion therefore changes the hash of an instance that is already
 * stored in a hash-based collection.
 */
data class Anime(
    var id: String,
    var title: String,
    var thumb: String,
    var isSingleAnime: Boolean,
    var score: String,
    var totalEpisodes: String = "",
    var currentEpisode: Int = 0,
    var duration: String = "",
    var cover: String = "",
    var rate: String = "",
    var rateCount: String = "",
    var year: String = "",
    var views: String = "",
    var release: Boolean = true,
    var description: String = "",
    var urlLoadEpisode: String = "",
    var slug: String = "",
    var categories: MutableList<Category> = ArrayList(),
    var seasons: MutableList<Season> = ArrayList(),
    var commentFacebook: String = "",
    var episodes: MutableList<Episode> = ArrayList(),
    var suggestions: MutableList<Anime> = ArrayList(),
    var animeSource: AnimeSource = AnimeSource.ANIMEHAY,
    var lastChanged: Long = 0,
    var seasonsReleated: MutableList<Anime>? = null,
    var originalName: String? = "",
    var englishName: String? = "",
    var isDub: Boolean = false
) : Parcelable {
    /**
     * Single titles always start at episode 1, even when a caller or a parcel passed a different
     * currentEpisode, because init runs after the constructor values are assigned.
     */
    init {
        if (isSingleAnime) {
            currentEpisode = 1
        }
    }

    /**
     * Builds the most aggressively cleaned title. For example, "Kimetsu: Yaiba (TV) (2019)" loses
     * "(TV)" and "(2019)", its colon becomes a space, and collapsing and trimming leave "Kimetsu
     * Yaiba".
     */
    val normalizedTitle: String get() {
        val newTitle = title
        // Removes only parentheses that enclose digits alone, such as a year. This must run before
        // the bare "(" and ")" removals below, or the digits would stay behind.
        val regex = "\\([0-9]+\\)".toRegex()
        var result =
            regex.replace(newTitle.replace("(TV)", ""), "")

        // Deletes a bracketed tag made only of ASCII letters, such as "[Tag]". Tags containing
        // digits or spaces are left in place.
        val removeBrack = "(\\[[A-Za-z]+)\\]"
        result = removeBrack.toRegex().replace(result, "")

        result =
            result.replace(Regex("\\(Ss\\d+\\)"), "") //Remove (Ss2) e.g Shingeki no Kyojin (Ss2)
        result = result.replace(
            "BD",
            ""
        )
        // Any parentheses still present after the patterns above are stripped on their own, so
        // their inner text is kept.
        result = result.replace(")", "")
        result = result.replace("(", "")
        result = result.replace("☆", " ")
        result = result.replace("~", "")
        result = result.replace("-", " ")
        result = result.replace(":", " ")
        result = result.replace("!", "")
        result = result.replace("°", "")
        result = result.replace("'", "")

        result = result.replace("’", "")
        result = result.replace("\"", "")
        // Several replacements above turn characters into spaces, so runs of spaces are collapsed
        // here. The next line also merges mixed whitespace runs such as tabs.
        result = " +".toRegex().replace(result, " ")
        result = "\\s{2,}".toRegex().replace(result, " ")
        result = result.trim()
        return result
    }

    /**
     * Returns null for an empty list. Otherwise it picks a uniformly random index below
     * categories.size, so repeated reads can return different categories.
     */
    val randomCategory: Category? get() {
        return if (categories.isNotEmpty()) {
            categories[Random().nextInt(categories.size)]
        } else {
            null
        }
    }

    /**
     * Shares the marker stripping of cleanTitle but works on englishName, also drops apostrophes,
     * and removes season wording. Unlike normalizedTitle, it neither collapses nor trims spaces.
     */
    val cleanEnglishName: String get() {
        // Throws NullPointerException when englishName is null, which a Parcel can produce. The
        // same applies to simpleEnglishName and getTitleShortened.
        var newTitle = englishName
        newTitle = newTitle!!.replace("(TV)", "")
        val regex = "\\([0-9]+\\)".toRegex()
        newTitle = regex.replace(newTitle!!, "")
        val removeBrack = "(\\[[A-Za-z]+)\\]"
        newTitle = removeBrack.toRegex().replace(newTitle!!, "")
        newTitle = newTitle!!.replace(Regex("\\(Ss\\d+\\)"), "") //Remove (Ss2) e.g Shingeki no Kyojin (Ss2)
        newTitle = newTitle!!.replace(
            "BD",
            ""
        )
        newTitle = newTitle!!.replace(")", "")
        newTitle = newTitle!!.replace("(", "")
        newTitle = newTitle!!.replace("☆", " ")
        newTitle = newTitle!!.replace("°", "")
        newTitle = newTitle!!.replace("!", "")
        newTitle = newTitle!!.replace("’", "")
        newTitle = newTitle!!.replace("'", "")

        // Ordinal season suffixes are removed before "Season ", so "Attack 2nd Season" becomes
        // "Attack 2" and keeps the number. "Season%20" catches the URL-encoded form.
        newTitle = newTitle!!.replace("nd Season", "")
        newTitle = newTitle!!.replace("rd Season", "")
        newTitle = newTitle!!.replace("th Season", "")
        newTitle = newTitle!!.replace("Season ", "")
        newTitle = newTitle!!.replace("Season%20", "")

        // Inserts the article in titles containing "of Mortal", in either capitalisation. These
        // are plain substring replacements, so every occurrence changes.
        newTitle = newTitle!!.replace("of Mortal", "of a Mortal")
        newTitle = newTitle!!.replace("of mortal", "of a mortal")

        return newTitle!!

    }

    /**
     * Uses the same steps as cleanTitle, applied to englishName. It keeps apostrophes and season
     * wording.
     */
    val simpleEnglishName: String get() {
        var newTitle = englishName
        newTitle = newTitle!!.replace("(TV)", "")
        val regex = "\\([0-9]+\\)".toRegex()
        newTitle = regex.replace(newTitle!!, "")
        val removeBrack = "(\\[[A-Za-z]+)\\]"
        newTitle = removeBrack.toRegex().replace(newTitle!!, "")
        newTitle = newTitle!!.replace(Regex("\\(Ss\\d+\\)"), "") //Remove (Ss2) e.g Shingeki no Kyojin (Ss2)
        newTitle = newTitle!!.replace(
            "BD",
            ""
        )
        newTitle = newTitle!!.replace(")", "")
        newTitle = newTitle!!.replace("(", "")
        newTitle = newTitle!!.replace("☆", " ")
        newTitle = newTitle!!.replace("°", "")
        newTitle = newTitle!!.replace("!", "")
        return newTitle!!
    }

    /**
     * Strips markers and punctuation from title, which is non-null, so it cannot throw the way the
     * English-name variants can. Spaces left by removed markers are neither collapsed nor trimmed.
     */
    val cleanTitle: String get() {
        var newTitle = title
        newTitle = newTitle.replace("(TV)", "")
        val regex = "\\([0-9]+\\)".toRegex()
        newTitle = regex.replace(newTitle, "")
        val removeBrack = "(\\[[A-Za-z]+)\\]"
        newTitle = removeBrack.toRegex().replace(newTitle, "")
        newTitle = newTitle.replace(Regex("\\(Ss\\d+\\)"), "") //Remove (Ss2) e.g Shingeki no Kyojin (Ss2)
        newTitle = newTitle.replace(
            "BD",
            ""
        )
        newTitle = newTitle.replace(")", "")
        newTitle = newTitle.replace("(", "")
        newTitle = newTitle.replace("☆", " ")
        newTitle = newTitle.replace("°", "")
        newTitle = newTitle.replace("!", "")
        return newTitle
    }

    fun isEpisodesEmpty(): Boolean {
        return this.episodes.isEmpty()
    }

    /**
     * Recomputes on every read, so changes to englishName show up immediately.
     */
    val shortName: String get() = getTitleShortened()

    val singleAnime: Boolean get() = isSingleAnime

    /**
     * Cleans the English name much like cleanEnglishName, without the "of Mortal" rewrite, and
     * then truncates it.
     */
    fun getTitleShortened(): String {
        var newTitle = englishName

        newTitle = newTitle!!.replace("(TV)", "")
        val regex = "\\([0-9]+\\)".toRegex()
        newTitle = regex.replace(newTitle!!, "")
        val removeBrack = "(\\[[A-Za-z]+)\\]"
        newTitle = removeBrack.toRegex().replace(newTitle!!, "")
        newTitle = newTitle!!.replace(Regex("\\(Ss\\d+\\)"), "") //Remove (Ss2) e.g Shingeki no Kyojin (Ss2)
        newTitle = newTitle!!.replace(
            "BD",
            ""
        )
        newTitle = newTitle!!.replace(")", "")
        newTitle = newTitle!!.replace("(", "")
        newTitle = newTitle!!.replace("☆", " ")
        newTitle = newTitle!!.replace("°", "")
        newTitle = newTitle!!.replace("!", "")
        newTitle = newTitle!!.replace("'", "")
        newTitle = newTitle!!.replace("nd Season", "")
        newTitle = newTitle!!.replace("rd Season", "")
        newTitle = newTitle!!.replace("th Season", "")
        newTitle = newTitle!!.replace("Season ", "")

        newTitle = newTitle!!.replace("Season%20", "")
        // Truncation counts UTF-16 units, so "Naruto Shippuden" becomes "Naruto Shi". Names of ten
        // or fewer units are returned whole.
        if (newTitle!!.length > 10) {
            newTitle = newTitle!!.substring(0, 10)
        }
        return newTitle!!

    }

    /**
     * The loader is chosen by animeSource through Loader.createLoader. Changing animeSource
     * changes which loader later calls receive.
     */
    fun getLoader(): Loader {
        return Loader.createLoader(animeSource)
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }


    /**
     * The field order here defines the parcel layout. Any field added, removed or reordered must
     * be changed identically in createFromParcel, or every later read will be misaligned. Booleans
     * are written as 1 or 0.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeString(title)
        out.writeString(thumb)
        out.writeInt(if (isSingleAnime) 1 else 0)
        out.writeString(score)
        out.writeString(totalEpisodes)
        out.writeInt(currentEpisode)
        out.writeString(duration)
        out.writeString(cover)
        out.writeString(rate)
        out.writeString(rateCount)
        out.writeString(year)
        out.writeString(views)
        out.writeInt(if (release) 1 else 0)
        out.writeString(description)
        out.writeString(urlLoadEpisode)
        out.writeString(slug)
        // Each list is written as its size followed by its items, so the reader knows how many
        // entries to consume. Suggestions are themselves Anime, so their contents are written
        // recursively.
        out.writeInt(categories.size)
        for (category in categories) {
            category.writeToParcel(out, flags)
        }
        out.writeInt(seasons.size)
        for (season in seasons) {
            season.writeToParcel(out, flags)
        }
        out.writeString(commentFacebook)
        out.writeInt(episodes.size)
        for (episode in episodes) {
            episode.writeToParcel(out, flags)
        }

        out.writeInt(suggestions.size)
        for (suggestion in suggestions) {
            suggestion.writeToParcel(out, flags)
        }

        // The enum is stored by constant name. On read, valueOf throws IllegalArgumentException if
        // that constant has since been renamed or removed.
        out.writeString(animeSource.name)
        out.writeLong(lastChanged)

        // Writes a presence flag of 0 for null, or 1 followed by the size and items. This lets the
        // reader restore null rather than an empty list.
        if (seasonsReleated == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(seasonsReleated!!.size)
            for (suggestion in seasonsReleated!!) {
                suggestion.writeToParcel(out, flags)
            }
        }
        out.writeString(originalName)
        out.writeString(englishName)
        out.writeInt(if (isDub) 1 else 0)

    }

    /**
     * Rebuilds an Anime by reading values in the exact order writeToParcel wrote them. Arguments
     * are evaluated left to right, so their order in this call is the read order.
     */
    class AnimeCreator : Parcelable.Creator<Anime> {
        override fun createFromParcel(source: Parcel): Anime {
            // The `!!` reads assume these strings were written non-null, which holds because their
            // properties have non-null types. originalName and englishName are read as nullable
            // instead.
            return Anime(
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readInt() != 0,
                source.readString()!!,
                source.readString()!!,
                source.readInt(),
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readInt() != 0,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                categories = ArrayList<Category>().also {
                    // Reads the size prefix and then that many items. A size of zero yields an
                    // empty list.
                    val categoriesSize = source.readInt()
                    for (i in 0 until categoriesSize) {
                        it.add(Category.CREATOR.createFromParcel(source))
                    }
                },
                seasons = ArrayList<Season>().also {
                    val seasonSize = source.readInt()
                    for (i in 0 until seasonSize) {
                        it.add(Season.CREATOR.createFromParcel(source))
                    }
                },
                source.readString()!!,

                episodes = ArrayList<Episode>().also {
                    val episodesSize = source.readInt()
                    for (i in 0 until episodesSize) {
                        it.add(Episode.CREATOR.createFromParcel(source))
                    }
                },
                suggestions = ArrayList<Anime>().also {
                    val suggestionsSize = source.readInt()
                    for (i in 0 until suggestionsSize) {
                        it.add(Anime.CREATOR.createFromParcel(source))
                    }
                },
                AnimeSource.valueOf(source.readString()!!),
                source.readLong(),
                seasonsReleated = if (source.readInt() == 0) {
                    null
                } else {
                    ArrayList<Anime>().also {
                        val suggestionsSize = source.readInt()
                        for (i in 0 until suggestionsSize) {
                            it.add(Anime.CREATOR.createFromParcel(source))
                        }
                    }
                },
                originalName = source.readString(),
                englishName = source.readString(),
                isDub = source.readInt() != 0,
            )
        }

        /**
         * Returns an array of the requested length with every slot null, as the Parcelable.Creator
         * contract expects.
         */
        override fun newArray(size: Int): Array<Anime?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Anime> = AnimeCreator()
    }


}
