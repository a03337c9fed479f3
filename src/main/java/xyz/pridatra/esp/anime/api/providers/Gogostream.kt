package xyz.pridatra.esp.anime.api.providers

import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import unnamed.BackgroundScheduler
import unnamed.BaseUrlInterceptor
import unnamed.Call
import unnamed.DynamicUrl
import unnamed.Emitter
import unnamed.HeaderParam
import unnamed.HttpBody
import unnamed.HttpGet
import unnamed.JsonConverterFactory
import unnamed.LinksCallback
import unnamed.Logger
import unnamed.MainThreadScheduler
import unnamed.Observable
import unnamed.OkHttpClient
import unnamed.RefererInterceptor
import unnamed.Retrofit
import unnamed.extractBaseUrl
import unnamed.findGroup
import xyz.pridatra.esp.anime.model.LinkPlay

object Gogostream {
    private var api: Api? = null

    fun parseLinks(linkEmbed: String, label: String, referer: String, callback: LinksCallback) {
        Observable
            .create<List<LinkPlay?>?> {
                // The parameter order differs from parseLinks: referer comes before label here.
                fetchSources(linkEmbed, referer, label, it)
            }
            .subscribeOn(BackgroundScheduler.get())
            .observeOn(MainThreadScheduler.get())
            .subscribe(
                {
                    callback.onResult(it)
                },
                {
                    // Errors are ignored
                }
            )
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    fun fetchSources(linkEmbed: String, referer: String, label: String, emitter: Emitter<List<LinkPlay?>?>) {
        try {
            val baseUrl = extractBaseUrl(linkEmbed)
            // Everything after the first "?". For example, "...?id=abc&t=x" gives "id=abc&t=x", so
            // the request ends "ajax.php?id=abc&t=x&refer=<referer>".
            val urlParams = findGroup(linkEmbed, "\\?(.+)", 1)
            val url = "$baseUrl/ajax.php?$urlParams&refer=$referer"
            // A null body throws here and ends up in the catch.
            val body = getApi().fetchPage(url, linkEmbed).execute().body()!!
            val json = JSONObject(body.string())
            val arr = json.getJSONArray("source")
            val list: MutableList<LinkPlay> = ArrayList()
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val file = obj.getString("file")
                // Entries with an empty file are skipped. Every kept link is labelled 720,
                // whatever its real quality.
                if (file.isNotEmpty()) {
                    list.add(
                        LinkPlay(
                            file,
                            label,
                            720,
                            referer = linkEmbed
                        )
                    )
                }
            }
            emitter.onNext(list)
            emitter.onComplete()
        } catch (e: Exception) {
            Logger.logError(e)
        }
        emitter.onComplete()
    }

    @Synchronized
    fun getApi(): Api {
        if (api == null) {
            val client = OkHttpClient.Builder()
            client.addInterceptor(BaseUrlInterceptor("https://gogo-stream.com"))
            client.addInterceptor(RefererInterceptor("https://gogo-stream.com"))
            /** LOG LEVEL*/
            val loggingInterceptor = HttpLoggingInterceptor()
            loggingInterceptor.level = HttpLoggingInterceptor.Level.NONE
            client.addInterceptor(loggingInterceptor)
            /** LOG LEVEL*/
            api = Retrofit.Builder()
                .baseUrl("https://gogo-stream.com")
                .addConverterFactory(JsonConverterFactory.create())
                .client(client.build())
                .build()
                .create(Api::class.java)
        }
        return api!!
    }

    interface Api {
        /**
         * The referer has no default, so every caller must pass one explicitly.
         */
        @HttpGet
        fun fetchPage(@DynamicUrl url: String, @HeaderParam("Referer") referer: String): Call<HttpBody>
    }
}
