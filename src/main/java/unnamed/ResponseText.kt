/*
 * Reads a Retrofit call's body synchronously on the calling thread, so callers must be off the
 * main thread; every alias ends in read.
 */
package unnamed

import okhttp3.ResponseBody
import retrofit2.Call

/**
 * Runs the call and returns its body as text. A response without a body throws, which the callers
 * catch.
 */
object ResponseText {
    /**
     * body() is null for a non-2xx status, so !! turns an error status into a
     * NullPointerException; string() reads the whole body.
     */
    fun read(call: Call<ResponseBody>): String = call.execute().body()!!.string()

    fun readText(call: Call<ResponseBody>): String = read(call)
}

fun Call<ResponseBody>.read(): String = ResponseText.read(this)

fun Call<ResponseBody>.readText(): String = ResponseText.read(this)

fun Call<ResponseBody>.text(): String = ResponseText.read(this)

fun Call<ResponseBody>.executeText(): String = ResponseText.read(this)

fun Call<ResponseBody>.bodyText(): String = ResponseText.read(this)
