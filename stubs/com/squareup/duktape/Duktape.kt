// Stand-in for Duktape (com.squareup.duktape:duktape-android), which no registry serves: the
// script is handed to Rhino. Only the members the app calls.
package com.squareup.duktape

import java.io.Closeable
import org.mozilla.javascript.Context

class Duktape private constructor() : Closeable {

    /**
     * Runs the script and returns its last value: a String for a string result, else a Double,
     * Boolean or null. Each call uses its own Rhino context, entered and left here.
     */
    fun evaluate(script: String): Any? {
        val context = Context.enter()
        try {
            context.optimizationLevel = -1
            // A fresh global scope is made on every call, so variables set by one evaluate are
            // gone in the next, unlike Duktape's one lasting context.
            val result = context.evaluateString(context.initStandardObjects(), script, "?", 1, null)
            return when (result) {
                is CharSequence -> result.toString()
                is Number -> result.toDouble()
                is Boolean -> result
                else -> if (result == null || result == Context.getUndefinedValue()) null else Context.toString(result)
            }
        } finally {
            Context.exit()
        }
    }

    /** Nothing to release: each evaluate leaves its own Rhino context. */
    override fun close() {}

    companion object {
        @JvmStatic
        fun create(): Duktape = Duktape()
    }
}
