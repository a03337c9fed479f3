// Stand-in for ExoMedia's OnCompletionListener (not served by any registry).
package com.devbrackets.android.exomedia.listener

interface OnCompletionListener {
    fun onCompletion()
}
