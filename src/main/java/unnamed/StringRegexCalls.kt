/*
 * Each function passes its arguments unchanged to the String extension of the same name, with the
 * text as receiver, so the result always matches the extension call.
 */
package unnamed

// The StringRegex.kt extensions in the plain-function form many callers write. They live in their
// own file because a top-level findGroup(text, ...) has the same JVM signature as the extension.

fun findGroup(text: String, regex: String, group: Int, default: String = ""): String =
    text.findGroup(regex, group, default)

fun findMatch(text: String, regex: String, default: String = ""): String = text.findMatch(regex, default)

fun extractBaseUrl(url: String): String = url.extractBaseUrl()

fun getServerCode(url: String): String = url.getServerCode()

fun parseQuality(text: String, defaultQuality: Int = 720): Int = text.parseQuality(defaultQuality)
