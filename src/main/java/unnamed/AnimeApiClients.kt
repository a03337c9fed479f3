/*
 * Declares Retrofit endpoint interfaces for four hosts and hands out one lazily built client per
 * interface. Each getter builds its own OkHttpClient with a base-URL interceptor, a Referer
 * interceptor and a logger, wraps it in Retrofit with that host as base URL and
 * JsonConverterFactory, and caches the generated proxy in a lateinit field. Every endpoint returns
 * Call<ResponseBody>, so callers choose execute or enqueue and parse the raw body themselves. An
 * omitted Referer argument falls back to the source URL or to the Dailymotion URL.
 */
package unnamed

import okhttp3.ResponseBody
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url
import xyz.pridatra.esp.anime.api.AnimeSource

object AnimeApiClients {
    interface Api {
        /**
         * The keyword argument is the request URL itself, not a query parameter, and every request
         * is marked as an XMLHttpRequest.
         */
        @GET
        @Headers("X-Requested-With: XMLHttpRequest")
        fun search(
            @Url keyword: String, @Header("Referer") referer: String = mundoDonghuaUrl
        ): Call<ResponseBody>

        /**
         * The leading slash makes Retrofit resolve the path from the host root, dropping any path
         * the base URL carries.
         */
        @GET("/api_donghua.php")
        fun getDonghua(
            @Query("slug") slug: String,
            @Header("Referer") referer: String,
        ): Call<ResponseBody>

        @GET
        fun pageSync(
            @Url url: String, @Header("Referer") referer: String = mundoDonghuaUrl,
        ): Call<ResponseBody>
    }

    /**
     * Same redirector path as ApiMdNemonic, but the client built in getApiMdPlayer sends it to
     * mdPlayerUrl instead.
     */
    interface ApiMdPlayer {
        @GET("nemonicplayer/redirector.php")
        fun apiAsuraSync(
            @Query("slug") slug: String,
            @Header("Referer") referer: String = mundoDonghuaUrl,
        ): Call<ResponseBody>
    }

    interface ApiMdNemonic {
        @GET("nemonicplayer/redirector.php")
        fun apiAsuraSync(
            @Query("slug") slug: String,
            @Header("Referer") referer: String = mundoDonghuaUrl,
        ): Call<ResponseBody>

        /**
         * The key argument goes out as the key query parameter, and the default Referer is the
         * source URL, not the player host.
         */
        @GET("nemonicplayer/dmplayer.php")
        fun linkSync(
            @Query("key") key: String,
            @Header("Referer") referer: String = mundoDonghuaUrl,
        ): Call<ResponseBody>
    }

    interface ApiDailymotion {
        /**
         * subUrl is URL-encoded into the path; the fixed query values below go out on every call
         * unless the caller passes others.
         */
        @GET("player/metadata/video/{subUrl}")
        fun linkSync(
            @Path("subUrl") subUrl: String,
            @Query("embedder") embedder: String = "https://www.mdnemonicplayer.xyz/",
            @Query("locale") locale: String = "ar",
            @Query("dmV1st") dmV1st: String = "4cc7c5e5-89a9-4cf7-b472-e55ca96a9fab",
            @Query("dmTs") dmTs: String = "251478",
            @Query("is_native_app") is_native_app: String = "0",
            @Query("dmViewId") dmViewId: String = "1i89rna5ue5ef40cb10",
            @Header("Referer") referer: String = dailymotionUrl,
        ): Call<ResponseBody>

        /**
         * Fetches whatever absolute URL subUrl holds, still through the Dailymotion client and its
         * interceptors.
         */
        @GET
        fun m3u8Sync(
            @Url subUrl: String,
            @Header("Referer") referer: String = dailymotionUrl,
        ): Call<ResponseBody>
    }

    /**
     * Each proxy is created on first use by its getter and reused afterwards; reading a field
     * before then would throw UninitializedPropertyAccessException.
     */
    private lateinit var api: Api

    private lateinit var apiMdPlayer: ApiMdPlayer

    private lateinit var apiMdNemonic: ApiMdNemonic

    private lateinit var apiDailymotion: ApiDailymotion

    val mundoDonghuaUrl = AnimeSource.MUNDODONGHUA.url

    val dailymotionUrl = "https://www.dailymotion.com/"

    private val mdNemonicUrl = "https://www.mdnemonicplayer.xyz"

    private val mdPlayerUrl = "https://www.mdplayer.xyz"

    /**
     * Synchronized on the object, so all four getters share one lock and concurrent first calls
     * build only one client each.
     */
    @Synchronized
    fun getApi(): Api {
        if (!::api.isInitialized) {
            api = OkHttpClient.Builder().apply {
                val baseUrl = mundoDonghuaUrl
                // OkHttp runs application interceptors in the order added, so the base-URL step
                // sees each request before the Referer step, and the logger sees it last.
                addInterceptor(BaseUrlInterceptor(baseUrl, false))
                addInterceptor(RefererInterceptor(baseUrl))
                val logger = HttpLoggingInterceptor()
                // Level NONE makes the logger pass requests through without printing anything.
                logger.level = HttpLoggingInterceptor.Level.NONE
                addInterceptor(logger)
            }.let {
                Retrofit.Builder()
                    .baseUrl(mundoDonghuaUrl)
                    .addConverterFactory(JsonConverterFactory.create())
                    .client(it.build())
                    .build()
            }.create(Api::class.java)
        }
        return api
    }

    @Synchronized
    fun getApiMdPlayer(): ApiMdPlayer {
        if (!::apiMdPlayer.isInitialized) {
            apiMdPlayer = OkHttpClient.Builder().apply {
                val baseUrl = mdPlayerUrl
                addInterceptor(BaseUrlInterceptor(baseUrl, false))
                addInterceptor(RefererInterceptor(baseUrl))
                val logger = HttpLoggingInterceptor()
                logger.level = HttpLoggingInterceptor.Level.NONE
                addInterceptor(logger)
            }.let {
                Retrofit.Builder()
                    .baseUrl(mdPlayerUrl)
                    .addConverterFactory(JsonConverterFactory.create())
                    .client(it.build())
                    .build()
            }.create(ApiMdPlayer::class.java)
        }
        return apiMdPlayer
    }

    @Synchronized
    fun getApiMdNemonic(): ApiMdNemonic {
        if (!::apiMdNemonic.isInitialized) {
            apiMdNemonic = OkHttpClient.Builder().apply {
                val baseUrl = mdNemonicUrl
                addInterceptor(BaseUrlInterceptor(baseUrl, false))
                addInterceptor(RefererInterceptor(baseUrl))
                val logger = HttpLoggingInterceptor()
                logger.level = HttpLoggingInterceptor.Level.NONE
                addInterceptor(logger)
            }.let {
                Retrofit.Builder()
                    .baseUrl(mdNemonicUrl)
                    .addConverterFactory(JsonConverterFactory.create())
                    .client(it.build())
                    .build()
            }.create(ApiMdNemonic::class.java)
        }
        return apiMdNemonic
    }

    @Synchronized
    fun getApiDailymotion(): ApiDailymotion {
        if (!::apiDailymotion.isInitialized) {
            apiDailymotion = OkHttpClient.Builder().apply {
                val baseUrl = dailymotionUrl
                addInterceptor(BaseUrlInterceptor(baseUrl, false))
                addInterceptor(RefererInterceptor(baseUrl))
                val logger = HttpLoggingInterceptor()
                logger.level = HttpLoggingInterceptor.Level.NONE
                addInterceptor(logger)
            }.let {
                Retrofit.Builder()
                    .baseUrl(dailymotionUrl)
                    .addConverterFactory(JsonConverterFactory.create())
                    .client(it.build())
                    .build()
            }.create(ApiDailymotion::class.java)
        }
        return apiDailymotion
    }
}
