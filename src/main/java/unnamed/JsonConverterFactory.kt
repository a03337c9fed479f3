/*
 * Retrofit converter factory that claims only JSONObject response types; the null it returns for
 * any other type tells Retrofit to try the next registered factory.
 */
package unnamed

import java.lang.reflect.Type
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Converter
import retrofit2.Retrofit

/**
 * Reads a response body as JSONObject. Other types are left to the other converters (ResponseBody
 * is handled by Retrofit itself).
 */
class JsonConverterFactory private constructor() : Converter.Factory() {

    override fun responseBodyConverter(type: Type, annotations: Array<out Annotation>, retrofit: Retrofit): Converter<ResponseBody, *>? {
        // string() reads the whole body into memory, and malformed JSON throws JSONException out
        // of the call.
        return if (type == JSONObject::class.java) Converter<ResponseBody, JSONObject> { JSONObject(it.string()) } else null
    }

    companion object {
        fun create(): JsonConverterFactory = JsonConverterFactory()
    }
}
