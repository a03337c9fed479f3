package xyz.pridatra.esp.anime.api.providers

import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Url
import unnamed.BaseUrlInterceptor
import unnamed.LinkCallback
import unnamed.Logger
import unnamed.RefererInterceptor
import unnamed.ea1
import unnamed.findGroup
import unnamed.hb2
import unnamed.jw2
import unnamed.ob2
import unnamed.p6
import unnamed.text
import unnamed.wx2
import xyz.pridatra.esp.anime.model.LinkPlay

object JkanimePlayer {

    private lateinit var api: Api

    fun parseLinks(linkEmbed: String, label: String, callback: LinkCallback) {
        val hb = hb2.d<List<LinkPlay>> { emitter ->
            fetchLinks(linkEmbed, label, emitter)
        }.J(wx2.d()).w(p6.a())
            .F({ list -> callback.onLinks(list) }, { _ -> })
    }

    /**
     * Always emits exactly one list and then completes. Any failure is logged and yields an empty
     * list, so the callback gets no links instead of an error.
     */
    private fun fetchLinks(linkEmbed: String, label: String, emitter: ob2<List<LinkPlay>>) {
        val links = ArrayList<LinkPlay>()
        try {
            val link = getApi().fetchWithReferer(linkEmbed, linkEmbed).text()
                .findGroup("swarmId[^']+'([^']+)", 1)
            if (link.isNotEmpty()) {
                // The embed page itself is sent as the referer when this link is played.
                links += LinkPlay(link, label, referer = linkEmbed)
            }
        } catch (e: Exception) {
            Logger.log(e)
        }
        emitter.onNext(links)
        emitter.onComplete()
    }

    private interface Api {

        @GET
        fun fetchWithReferer(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>
    }

    /**
     * Synchronized so that concurrent first calls build only one client. Later calls return the
     * cached instance.
     */
    @Synchronized
    private fun getApi(): Api {
        if (this::api.isInitialized.not()) {
            val builder = OkHttpClient.Builder()
            builder.addInterceptor(BaseUrlInterceptor("https://jkanime.net"))
            builder.addInterceptor(RefererInterceptor("https://jkanime.net"))
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.NONE
            builder.addInterceptor(logging)
            val retrofit = Retrofit.Builder()
                .baseUrl("https://jkanime.net")
                .addCallAdapterFactory(jw2.d())
                .addConverterFactory(ea1.f())
                .client(builder.build())
                .build()
            api = retrofit.create(Api::class.java)
        }
        return api
    }
}
