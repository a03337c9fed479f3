// Stand-in for ExoMedia's OnPreparedListener (not served by any registry).
package com.devbrackets.android.exomedia.listener

interface OnPreparedListener {
    fun onPrepared()
}
