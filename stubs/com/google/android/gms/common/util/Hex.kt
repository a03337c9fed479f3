// Stand-in for Play services' com.google.android.gms.common.util.Hex, which no served registry
// holds. Only the member the app calls.
package com.google.android.gms.common.util

object Hex {
    @JvmStatic
    fun bytesToStringLowercase(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
