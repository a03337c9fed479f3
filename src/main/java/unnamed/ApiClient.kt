package unnamed

import okhttp3.logging.HttpLoggingInterceptor

import xyz.pridatra.esp.anime.api.AnimeSource

object ApiClient {
    val baseUrl get() = BASE_URL

    /**
     * Synchronized so that concurrent first calls build only one client and one Api instance.
     */
    @Synchronized
    fun getApi(): Api {
        if (!::api.isInitialized) {
            val baseUrl = BASE_URL
            val client = ic2.a().run {
                a(BaseUrlInterceptor(baseUrl, false))
                a(RefererInterceptor(baseUrl))
                val loggingInterceptor = HttpLoggingInterceptor()
                // Level NONE keeps the logging interceptor in the chain but makes it log nothing.
                loggingInterceptor.b(HttpLoggingInterceptor.Level.NONE)
                a(loggingInterceptor)
                b()
            }
            api = xu2.b()
                .d(baseUrl)
                .a(jw2.d())
                .g(client)
                .e()
                .b(Api::class.java)
        }
        return api
    }

    private lateinit var api: Api
    private val BASE_URL = AnimeSource.ANIMEFLV.url

    interface Api {
        /**
         * Referer and Origin default to the base URL on every call unless a caller passes other
         * values.
         */
        @fu0
        @u11("X-Requested-With: XMLHttpRequest")
        @jf2("/api/animes/search")
        fun search(
            @fo0("value") keyword: String,
            @q11("Referer") referer: String = baseUrl,
            @q11("Origin") origin: String = baseUrl,
        ): kp<ju2>

        @px0
        fun pageSync(
            @bq3 url: String,
            @q11("Referer") referer: String = baseUrl
        ): kp<ju2>
    }
}
