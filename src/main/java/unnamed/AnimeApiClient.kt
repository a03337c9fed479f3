/*
 * Builds one Retrofit service for the site URL taken from AnimeSource and caches it for reuse.
 * getApi creates an OkHttp client with base-URL and referer interceptors, plus a logging
 * interceptor set to log nothing. It wraps that client in Retrofit with a JSON converter and
 * stores the result in api, so later calls return the same instance. Every Api call is a GET that
 * returns the raw body and sends a Referer header defaulting to getBaseUrl().
 */
package unnamed

import okhttp3.ResponseBody
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query
import retrofit2.http.Url
import xyz.pridatra.esp.anime.api.AnimeSource

object AnimeApiClient {
    val BASE_URL = AnimeSource.ANIMEBLIX.url

    fun getBaseUrl(): String {
        return BASE_URL
    }

    interface Api {
        @GET("/animes")
        fun search(
            @Query("buscar") keyword: String,
            @Header("Referer") referer: String = getBaseUrl()
        ): Call<ResponseBody>

        @GET("/back")
        fun episodeBack(
            @Query("acc") acc: String,
            @Query("i") id: String,
            @Header("Referer") referer: String = getBaseUrl(),
            @Header("Content-Type") content: String = "application/x-www-form-urlencoded; charset=UTF-8",
            @Header("X-Requested-With") x: String = "XMLHttpRequest"
        ): Call<ResponseBody>

        @GET
        fun pageSync(
            @Url url: String,
            @Header("Referer") referer: String = getBaseUrl()
        ): Call<ResponseBody>
    }

    private var api: Api? = null

    /**
     * Synchronized so two threads cannot both find api null and build separate clients.
     */
    @Synchronized
    fun getApi(): Api {
        return api ?: OkHttpClient.Builder()
            .addInterceptor(BaseUrlInterceptor(BASE_URL))
            .addInterceptor(RefererInterceptor(BASE_URL))
            .addInterceptor(HttpLoggingInterceptor().apply {
                level = HttpLoggingInterceptor.Level.NONE
            })
            .build()
            .let {
                Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(JsonConverterFactory.create())
                    .client(it)
                    .build()
                    .create(Api::class.java)
            }.also {
                api = it
            }
    }

}
