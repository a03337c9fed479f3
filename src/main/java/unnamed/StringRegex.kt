/*
 * String helpers built on java.util.regex that use the first match anywhere in the string and
 * return the caller's default when there is none, plus an OkHttp form-encoded body builder.
 */
package unnamed

import java.util.Locale
import java.util.regex.Pattern
import kotlin.text.Regex
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

fun String.findGroup(regex: String, group: Int, default: String = ""): String {
    val pattern = Pattern.compile(regex)
    val matcher = pattern.matcher(this)
    return if (matcher.find())
        matcher.group(group)
    else default
}

fun String.findMatch(regex: String, default: String = ""): String {
    val pattern = Pattern.compile(regex)
    val matcher = pattern.matcher(this)
    return if (matcher.find())
        matcher.group()
    else default
}

fun String.extractBaseUrl(): String {
    return findMatch("https?:\\/\\/[^\\/]+")
}

fun String.getServerCode(): String {
    // Takes the first name.suffix/ segment, keeps the part before its first dot, uppercases it and
    // keeps two letters, so foo.bar/ gives FO.
    var code = findMatch("[^\\/,\\.]+\\.[^\\/,\\.]+\\/")
        .replace(Regex("\\..+"), "").uppercase(Locale.getDefault())
    if (code.length > 2) {
        code = code.substring(0, 2)
    }
    return code
}

fun String.toFormBody(): RequestBody {
    return this.toRequestBody("application/x-www-form-urlencoded; charset=UTF-8"
        .toMediaTypeOrNull())
}

fun String.parseQuality(defaultQuality: Int = 720): Int {
    // For 1080p the first digit run gives 1080; with no digits the default 720 is parsed back.
    return findMatch("\\d+", defaultQuality.toString()).toInt()
}
