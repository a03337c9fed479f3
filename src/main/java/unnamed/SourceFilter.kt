/*
 * Filter entries form a closed set, so a when over SourceFilter needs no else branch; random chip
 * colours for categories live here too.
 */
package unnamed

import java.util.Random
import xyz.pridatra.esp.anime.model.Category
import xyz.pridatra.esp.anime.model.ColorCategory

/**
 * One entry of a source's filter list (Loader.sourceFilters): a genre, a category, or a header
 * shown above a group of genres.
 */
sealed class SourceFilter

/**
 * A header has no category and only shows its title; the secondary constructor builds a genre
 * entry from a category and that category's title.
 */
class GenreItem(val isHeader: Boolean, val title: String, val category: Category? = null) : SourceFilter() {
    constructor(category: Category) : this(false, category.title, category)
}

class CategoryItem(val category: Category) : SourceFilter()

/**
 * Colours of category chips: a background picked at random, with white text.
 */
object ColorCategories {
    private val backgrounds = intArrayOf(
        0xFFE53935.toInt(), 0xFF8E24AA.toInt(), 0xFF3949AB.toInt(), 0xFF039BE5.toInt(),
        0xFF00897B.toInt(), 0xFF7CB342.toInt(), 0xFFFB8C00.toInt(), 0xFF6D4C41.toInt()
    )

    /**
     * A new Random on each call picks any of the eight backgrounds with equal chance.
     */
    fun random(): ColorCategory =
        ColorCategory(backgrounds[Random().nextInt(backgrounds.size)], 0xFFFFFFFF.toInt())
}
