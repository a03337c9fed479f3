/*
 * Parses stored poster text to an Int; text that is not a decimal Int throws
 * NumberFormatException.
 */
package unnamed

/**
 * AnimeF keeps its poster as the decimal text of a drawable resource id; this turns it back.
 */
object ImageResources {

    fun getImageResId(img: String): Int {
        return img.toInt()
    }
}
