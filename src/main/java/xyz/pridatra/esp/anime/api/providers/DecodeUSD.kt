package xyz.pridatra.esp.anime.api.providers

import java.util.HashMap
import java.util.regex.Pattern
import org.apache.commons.lang3.StringEscapeUtils
import unnamed.Logger
import unnamed.findGroup

// Decodes every "$=~..." encoded script fragment in the data and joins the results
fun decodeScripts(data: String): String {
    val decryptedContent = StringBuilder()
    val sequences = Pattern.compile("\\$=~.+").matcher(data)
    while (sequences.find()) {
        var sequence = decodeData(sequences.group())
        sequence = StringEscapeUtils.unescapeJava(sequence)
        sequence = StringEscapeUtils.unescapeHtml3(sequence)
        decryptedContent.append(sequence)
    }
    return decryptedContent.toString()
}

fun decodeData(data: String): String {
    val encodedString = data.findGroup("\\$\\.\\$\\(\\$\\.\\$\\((.+)\\)\\(\\)\\)\\(\\)", 1)
    if (encodedString.isNotEmpty()) {
        val keys = data.extractKeys()
        val substitutions = buildSubstitutionTable(keys)
        return encodedString
            .replace("\\(!\\[\\]\\+\"\"\\)\\[[^\\]]+\\]".toRegex(), "l")
            .replace("\\$.([^\\+\\]]+)".toRegex()) { result -> substitutions[result.groupValues[1]].toString() }
            .replace("\\\"([^\\+]+)\\\"".toRegex()) { result -> result.groupValues[1].replace("\\\\", "\\").replace("\\\"", "\"") }
            .replace("+", "")
    }
    return ""
}

fun String.extractKeys(): List<String> {
    val keys = mutableListOf<String>()
    try {
        val m = Pattern.compile("([^:\\(!\\[\\]\\+,\\{\\}\"]+):").matcher(this)
        while (m.find()) {
            keys.add(m.group(1))
        }
    } catch (e: Exception) {
        Logger.logException(e)
    }
    return keys
}

// Maps each extracted variable name to its hex digit, plus the fixed symbol names
fun buildSubstitutionTable(variables: List<String>): Map<String, String> {
    val map = HashMap<String, String>()
    variables.forEachIndexed { index, key ->
        map[key] = "0f1a2bd3e45c6789"[index].toString()
    }
    map["\$_"] = "constructor"
    map["_\$"] = "o"
    map["\$\$"] = "return"
    map["__"] = "t"
    map["\$"] = ""
    map["_"] = "u"
    return map
}
