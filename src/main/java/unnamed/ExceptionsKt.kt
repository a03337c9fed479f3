/*
 * Rethrows any throwable unchanged and detects cancellation exceptions by class name.
 */
package unnamed

fun rethrowUnchecked(e: Throwable): RuntimeException = throw e

val Throwable.isProcessCanceled: Boolean
    get() {
        var clazz: Class<*>? = this::class.java
        // Compares canonical names up the superclass chain, so subclasses match too.
        do {
            if (clazz?.canonicalName == "com.intellij.openapi.progress.ProcessCanceledException") return true
            clazz = clazz?.superclass
        } while (clazz != null)
        return false
    }
