/*
 * Shorthands that call findMatch and findGroup with their default fallback value.
 */
package unnamed

fun String.findMatchDefault(regex: String): String = findMatch(regex)

fun String.findGroupDefault(regex: String, group: Int): String = findGroup(regex, group)
