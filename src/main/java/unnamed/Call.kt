/*
 * Contract for reading a response body, which may throw IOException, or aborting.
 */
package unnamed

import java.io.IOException
import okhttp3.ResponseBody

interface Call {

    @Throws(IOException::class)
    fun body(): ResponseBody

    fun abort()
}
