/*
 * Lazily builds one Retrofit Api bound to the AnimeSource.ANIMEFLV URL and returns the same
 * instance to every caller. The OkHttp client runs its interceptors in order: base URL, referer,
 * then a logging interceptor set to log nothing. Retrofit is built with the JSON converter. The
 * Api posts a form-encoded search and fetches any page by URL, with Kotlin default values filling
 * Referer and Origin with the same base URL.
 */
package unnamed

import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Url
import okhttp3.logging.HttpLoggingInterceptor

import xyz.pridatra.esp.anime.api.AnimeSource

object ApiClient {
    val baseUrl get() = BASE_URL

    @Synchronized
    fun getApi(): Api {
        // Because getApi is synchronized, concurrent first calls create only one client; later
        // calls skip this block and return the cached api.
        if (!::api.isInitialized) {
            val baseUrl = BASE_URL
            val client = OkHttpClient.Builder().run {
                addInterceptor(BaseUrlInterceptor(baseUrl, false))
                addInterceptor(RefererInterceptor(baseUrl))
                val loggingInterceptor = HttpLoggingInterceptor()
                loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE)
                addInterceptor(loggingInterceptor)
                build()
            }
            api = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(JsonConverterFactory.create())
                .client(client)
                .build()
                .create(Api::class.java)
        }
        return api
    }

    private lateinit var api: Api
    private val BASE_URL = AnimeSource.ANIMEFLV.url

    interface Api {
        @FormUrlEncoded
        @Headers("X-Requested-With: XMLHttpRequest")
        @POST("/api/animes/search")
        fun search(
            @Field("value") keyword: String,
            @Header("Referer") referer: String = baseUrl,
            @Header("Origin") origin: String = baseUrl,
        ): Call<ResponseBody>

        @GET
        fun pageSync(
            @Url url: String,
            @Header("Referer") referer: String = baseUrl
        ): Call<ResponseBody>
    }
}
