package unnamed

/**
 * One wallpaper choice: the drawable resource id of a bundled poster.
 */
data class Poster(val imageRes: Int)
