package unnamed

import java.lang.reflect.Type
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Converter
import retrofit2.Retrofit

/**
 * Reads a response body as JSONObject, JSONArray or String. Other types are left to the other
 * converters (ResponseBody is handled by Retrofit itself).
 */
class JsonConverterFactory private constructor() : Converter.Factory() {

    override fun responseBodyConverter(type: Type, annotations: Array<out Annotation>, retrofit: Retrofit): Converter<ResponseBody, *>? {
        return when (type) {
            JSONObject::class.java -> Converter<ResponseBody, JSONObject> { JSONObject(it.string()) }
            JSONArray::class.java -> Converter<ResponseBody, JSONArray> { JSONArray(it.string()) }
            String::class.java -> Converter<ResponseBody, String> { it.string() }
            else -> null
        }
    }

    companion object {
        @JvmStatic
        fun create(): JsonConverterFactory = JsonConverterFactory()
    }
}
