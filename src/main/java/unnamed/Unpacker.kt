/*
 * A regex pulls out the payload, the radix, the word count and the word list. Every word token in
 * the payload is then read as a number in that radix and replaced by the word at that index. Any
 * exception along the way also gives "".
 */
package unnamed

import java.util.regex.Pattern

/**
 * Unpacks a script packed by Dean Edwards' P.A.C.K.E.R., given from its
 * `eval(function(p,a,c,k,e,d)` on. unpack() returns the script with every word put back, or ""
 * when the text is not such a script.
 */
class Unpacker(private val packed: String) {

    fun unpack(): String {
        try {
            val m = Pattern.compile("\\}\\s*\\('(.*)',\\s*(\\d+),\\s*(\\d+),\\s*'(.*?)'\\.split\\('\\|'\\)", Pattern.DOTALL)
                .matcher(packed)
            if (!m.find()) return ""
            // Undoes the string-literal escapes of the payload before any token is matched.
            val payload = m.group(1)!!.replace("\\'", "'").replace("\\\\", "\\")
            val radix = m.group(2)!!.toInt()
            val count = m.group(3)!!.toInt()
            val words = m.group(4)!!.split("|")
            // DIGITS can decode radixes 2 to 62 only, and a list shorter than count would leave
            // indices without a word.
            if (radix < 2 || radix > DIGITS.length || words.size < count) return ""
            val out = StringBuffer()
            val w = Pattern.compile("\\b\\w+\\b").matcher(payload)
            while (w.find()) {
                // In radix 36 the token "1a" is 1*36+10 = 46, so words[46] replaces it; a
                // character outside the radix makes decode return -1.
                val index = decode(w.group(), radix)
                // A token whose index is out of range or whose slot is empty stays as written.
                val word = if (index in words.indices && words[index].isNotEmpty()) words[index] else w.group()
                // quoteReplacement keeps a "$" or "\" in a word from being read as a group
                // reference.
                w.appendReplacement(out, java.util.regex.Matcher.quoteReplacement(word))
            }
            w.appendTail(out)
            return out.toString()
        } catch (e: Exception) {
            return ""
        }
    }

    private fun decode(token: String, radix: Int): Int {
        var value = 0
        for (c in token) {
            val digit = DIGITS.indexOf(c)
            if (digit < 0 || digit >= radix) return -1
            value = value * radix + digit
        }
        return value
    }

    companion object {
        private const val DIGITS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
    }
}

typealias ScriptUnpacker = Unpacker

typealias JsUnpacker = Unpacker

typealias PackerUnpacker = Unpacker
