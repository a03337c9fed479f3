package xyz.pridatra.esp.anime.api.providers

import android.annotation.SuppressLint
import okhttp3.logging.HttpLoggingInterceptor
import unnamed.BaseUrlInterceptor
import unnamed.LinksCallback
import unnamed.Logger
import unnamed.RefererInterceptor
import retrofit2.http.Url
import unnamed.findGroup
import unnamed.findMatch
import io.reactivex.Observable
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import unnamed.JsonConverterFactory
import retrofit2.Call
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import io.reactivex.schedulers.Schedulers
import retrofit2.Retrofit
import xyz.pridatra.esp.anime.model.LinkPlay

object DoodTo {

    private fun parseLinks(originalLink: LinkPlay, emitter: ObservableEmitter<List<LinkPlay>>) {
        val links = mutableListOf<LinkPlay>()
        try {
            var origin = originalLink.link
            val label = originalLink.label
            var response =
                getApi().getPage(origin.replace(Regex("\\/d\\/"), "/e/"), originalLink.referer).execute()
            val redirectUrl = response.raw().request.url.toString()
            if (redirectUrl.contains("/d/")) {
                response.body()?.close()
                response =
                    getApi().getPage(
                        redirectUrl.replace(Regex("\\/d\\/"), "/e/"),
                        originalLink.referer
                    ).execute()
                origin = redirectUrl
            }
            val page = response.body()!!
            val data = page.string()
            val md5 = data.findMatch("\\/pass_md5[^']+")
            Logger.log("DOOD", md5)
            if (md5.isNotEmpty()) {
                val md5Url = origin.findMatch("https?:\\/\\/[^\\/]+") + md5
                val responseMd5 = getApi().getAjaxPage(md5Url, origin).execute().body()
                val md5Response = responseMd5!!.string()
                if (md5Response.isNotEmpty() && md5Response.startsWith("http")) {
                    val linkToPlay = makeTokenUrl(md5Response, md5.findGroup("\\/([^\\/]+)$", 1))
                    links.add(
                        LinkPlay(linkToPlay, label, referer = origin, isDub = originalLink.isDub)
                    )
                }
            }
        } catch (ex: Exception) {
            Logger.logException(ex)
        }
        emitter.onNext(links)
        emitter.onComplete()
    }

    // Appends a random 10-character suffix, the token and the current time as expiry
    fun makeTokenUrl(link: String, token: String): String {
        val random = StringBuilder()
        for (i in 0..9) {
            random.append(
                ALPHA_NUMERIC.toCharArray()[Math.floor(
                    Math.random() * ALPHA_NUMERIC.length
                ).toInt()]
            )
        }
        return "$link$random?token=$token&expiry=${System.currentTimeMillis()}"
    }

    @SuppressLint("CheckResult")
    fun parseLinks(originalLink: LinkPlay, callback: LinksCallback) {
        Observable.create<List<LinkPlay>> {
            parseLinks(originalLink, it)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                callback.onLinks(it)
            }, {
                Logger.logException(Exception(it))
            })
    }

    interface DoodToApi {
        @GET
        fun getPage(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>

        @GET
        @Headers("x-requested-with: XMLHttpRequest")
        fun getAjaxPage(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>

    }

    private var api: DoodToApi? = null
    @Synchronized
    fun getApi(): DoodToApi {
        if (api == null) {
            val httpClient = OkHttpClient.Builder()
            httpClient.addInterceptor(BaseUrlInterceptor(baseUrl))
            httpClient.addInterceptor(RefererInterceptor(baseUrl))
            httpClient.addInterceptor(HttpLoggingInterceptor().apply { setLevel(HttpLoggingInterceptor.Level.NONE) })
            api = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(JsonConverterFactory.create())
                .client(httpClient.build())
                .build().create(DoodToApi::class.java)
        }
        return api!!
    }


    private const val baseUrl = "https://dood.to"
    private const val ALPHA_NUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

}
