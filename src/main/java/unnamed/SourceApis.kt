/*
 * Builds the Retrofit clients of individual sources and parses one source's listing and detail
 * HTML. Each source object creates its client on first use and keeps it. Methods take either a
 * path resolved against the client's base or a full URL through @Url. Calls return raw bodies,
 * which the loaders read and parse themselves; parseAnimes and parseDetail handle AnimeHay's
 * pages.
 */
package unnamed

import org.jsoup.Jsoup
import xyz.pridatra.esp.anime.model.Anime
import xyz.pridatra.esp.anime.model.Category
import xyz.pridatra.esp.anime.model.Episode
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url
import xyz.pridatra.esp.anime.api.AnimeSource

/**
 * Builds a site's Retrofit API the way ApiClient and AnimeApiClients do: the user agent and
 * cookies for baseUrl, a default Referer, and a silent logger. Relative paths resolve against
 * apiBase.
 */
fun <T> createSourceApi(baseUrl: String, api: Class<T>, apiBase: String = baseUrl): T {
    // Interceptors run in the order added, so the Referer default sees the request after
    // BaseUrlInterceptor; the logger at NONE records nothing.
    val client = OkHttpClient.Builder()
        .addInterceptor(BaseUrlInterceptor(baseUrl))
        .addInterceptor(RefererInterceptor(baseUrl))
        .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE })
        .build()
    // If apiBase has a path it must end in "/", or Retrofit's builder throws
    // IllegalArgumentException; a path starting with "/" ignores that base path and resolves from
    // the host.
    return Retrofit.Builder()
        .baseUrl(apiBase)
        .addConverterFactory(JsonConverterFactory.create())
        .client(client)
        .build()
        .create(api)
}

/** The form body AnimeBum's search posts. */
fun createFormBody(form: String): RequestBody = form.toFormBody()

/**
 * A single instance, built on first use of instance; its client is created in the constructor.
 */
class AnimeBum private constructor() {
    val baseUrl = AnimeSource.ANIMEBUM.getUrl()
    val api: Api = createSourceApi(baseUrl, Api::class.java)

    interface Api {
        @GET
        fun fetch(@Url url: String, @Header("Referer") referer: String = instance.baseUrl): Call<ResponseBody>

        /** Answers a JSON array of {title, slug, type3}. */
        @POST("/search")
        @Headers("X-Requested-With: XMLHttpRequest")
        fun postSearch(@Body form: RequestBody, @Header("X-CSRF-TOKEN") csrfToken: String): Call<ResponseBody>
    }

    companion object {
        val instance by lazy { AnimeBum() }
    }
}

/** AnimeHay's API; a relative path such as "one-piece" is a search under /tim-kiem/. */
class AnimeHay private constructor() {
    val baseUrl = AnimeSource.ANIMEHAY.getUrl()
    val api: Api = createSourceApi(baseUrl, Api::class.java, "$baseUrl/tim-kiem/")

    interface Api {
        @GET
        fun fetch(@Url url: String, @Header("Referer") referer: String = instance.baseUrl): Call<ResponseBody>

        @GET
        fun get(@Url url: String): Call<ResponseBody>
    }

    companion object {
        val instance by lazy { AnimeHay() }
    }
}

/** Listing cards: a.movie-item with the title in div.name-movie and the poster in img. */
fun parseAnimes(html: String): List<Anime> {
    val animes = ArrayList<Anime>()
    // Jsoup is given no base URI here, so href and src are kept exactly as written, relative or
    // not.
    for (item in Jsoup.parse(html).select("a.movie-item")) {
        val title = item.select("div.name-movie").text()
        // Cards with an empty name are skipped.
        if (title.isEmpty()) continue
        val thumb = item.selectFirst("img")?.attr("src") ?: ""
        // Every card is taken as a series, and the div.score text goes in the fifth argument.
        animes.add(Anime(item.attr("href"), title, thumb, false, item.select("div.score").text(),
            animeSource = AnimeSource.ANIMEHAY))
    }
    return animes
}

/**
 * Fills year, type, names, description, categories and episodes from an AnimeHay detail page.
 * A page with one episode, or typed as a movie ("phim lẻ"), is a single anime.
 */
fun parseDetail(html: String, anime: Anime): Anime {
    val doc = Jsoup.parse(html)
    doc.select("h1.heading_movie").text().takeIf { it.isNotEmpty() }?.let { anime.title = it }
    val info = doc.select("div.info-movie").text()
    // Takes the first four-digit run in the info block, or "" if there is none.
    anime.year = info.findGroup("(\\d{4})", 1)
    // The label prefix is stripped, leaving only the other names.
    anime.originalName = doc.select("div.name_other").text().replace("Tên khác:", "").trim()
    anime.description = doc.select("div.desc").text()
    anime.categories = doc.select("div.list_cate a").map {
        // Each category gets a fresh random chip colour, so the colours change every time the page
        // is parsed.
        Category(it.attr("href"), it.text(), ColorCategories.random(), AnimeSource.ANIMEHAY)
    }.toMutableList()
    anime.episodes = doc.select("div.list-item-episode a").map {
        // The title is the first number in the link text, "Ep 12" giving "12", or the whole text
        // when it holds no number.
        Episode(it.attr("href"), it.text().findGroup("(\\d+)", 1, it.text()))
    }.toMutableList()
    // A page with no episodes at all is single only when its info names the movie type.
    anime.isSingleAnime = info.lowercase().contains("phim lẻ") || anime.episodes.size == 1
    return anime
}

/** Ytanime's API: pages by URL and the search page. */
object Ytanime {
    val baseUrl = AnimeSource.YTANIME.getUrl()
    /**
     * The client is built on first use of instance, and baseUrl is read when Ytanime is first
     * touched.
     */
    val instance: Api by lazy { createSourceApi(baseUrl, Api::class.java) }

    interface Api {
        @GET
        fun pageSync(@Url url: String, @Header("Referer") referer: String = baseUrl): Call<ResponseBody>

        @GET("/search")
        fun search(@Query("q") keyword: String, @Header("Referer") referer: String = baseUrl): Call<ResponseBody>
    }
}

object JkanimeApi {
    interface Service {
        @GET
        fun getPage(@Url url: String, @Header("Referer") referer: String = baseUrl()): Call<ResponseBody>

        /** Answers {"animes":[{slug, title, type}]}. */
        @GET("/ajax/ajax_search/")
        @Headers("X-Requested-With: XMLHttpRequest")
        fun search(@Query("q") keyword: String, @Header("Referer") referer: String = baseUrl()): Call<ResponseBody>

        companion object {
            // The client is built once, with the URL baseUrl() returns at first use, while each
            // default Referer calls baseUrl() again per request.
            private val service by lazy { createSourceApi(baseUrl(), Service::class.java) }

            fun create(): Service = service

            fun baseUrl(): String = AnimeSource.JKANIME.getUrl()
        }
    }
}

/** AnimeOnline is a WordPress DooPlay site: search page, pages, and the player AJAX call. */
object AnimeOnlineApi {
    /**
     * Read once when the object initialises; service and all the default Referers use this value.
     */
    private val baseUrl = AnimeSource.ANIMEONLINE.getUrl()

    fun getBaseUrl(): String = baseUrl

    val service: Service by lazy { createSourceApi(baseUrl, Service::class.java) }

    interface Service {
        @GET("/")
        fun search(@Query("s") keyword: String, @Header("Referer") referer: String = baseUrl): Call<ResponseBody>

        @GET
        fun getPage(@Url url: String, @Header("Referer") referer: String = baseUrl): Call<ResponseBody>

        /** Answers {type, embed_url}. */
        @FormUrlEncoded
        @POST("/wp-admin/admin-ajax.php")
        @Headers("X-Requested-With: XMLHttpRequest")
        fun getPlayer(
            @Field("post") post: String,
            @Field("type") type: String,
            @Field("nume") nume: String,
            @Header("Referer") referer: String,
            @Field("action") action: String = "doo_player_ajax"
        ): Call<ResponseBody>
    }
}

object MyanimelistApi {
    private val api by lazy { createSourceApi(baseUrl(), Api::class.java) }

    fun instance(): Api = api

    /**
     * Called again for each default Referer, while the client keeps the URL it got on first use.
     */
    fun baseUrl(): String = AnimeSource.MYANIMELIST.getUrl()

    interface Api {
        @GET
        fun page(@Url url: String, @Header("Referer") referer: String = baseUrl()): Call<ResponseBody>

        // Sends no explicit Referer, so the interceptor supplies the base URL.
        @GET
        fun detail(@Url url: String): Call<ResponseBody>

        @GET("/anime.php")
        fun genres(): Call<ResponseBody>

        /** Answers {"categories":[{"items":[...]}]}. */
        @GET("/search/prefix.json")
        fun search(@Query("keyword") keyword: String, @Query("type") type: String = "anime"): Call<ResponseBody>
    }
}

/**
 * Drops MAL's resize prefix and query from a thumbnail, so
 * ".../r/50x70/images/anime/1/2.jpg?s=x" becomes ".../images/anime/1/2.jpg".
 */
fun String.normalizeImageUrl(): String = replace(Regex("/r/\\d+x\\d+"), "").replace(Regex("\\?.*"), "")
