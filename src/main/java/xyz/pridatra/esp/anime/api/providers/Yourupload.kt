package xyz.pridatra.esp.anime.api.providers

import android.util.Log
import okhttp3.logging.HttpLoggingInterceptor
import unnamed.BaseUrlInterceptor
import unnamed.CookieStore
import unnamed.Logger
import unnamed.RefererInterceptor
import unnamed.bq3
import unnamed.findMatch
import unnamed.hb2
import unnamed.ic2
import unnamed.ju2
import unnamed.jw2
import unnamed.kp
import unnamed.ob2
import unnamed.p6
import unnamed.px0
import unnamed.wx2
import unnamed.xu2
import unnamed.yi1
import xyz.pridatra.esp.anime.model.LinkPlay

object Yourupload {

    val TAG = "Yourupload_T"

    interface Api {

        @px0
        fun fetchPage(@bq3 url: String): kp<ju2>
    }

    private lateinit var api: Api

    /**
     * Synchronized so concurrent callers build the client once and then share the same instance.
     */
    @Synchronized
    fun getApi(): Api {
        if (!this::api.isInitialized) {
            val builder = ic2.a()
            builder.a(BaseUrlInterceptor("http://www.yourupload.com"))
            builder.a(RefererInterceptor("http://www.yourupload.com"))
            val loggingInterceptor = HttpLoggingInterceptor()
            loggingInterceptor.level = HttpLoggingInterceptor.Level.NONE
            builder.a(loggingInterceptor)
            api = xu2.b()
                    .d("http://www.yourupload.com")
                    .a(jw2.d())
                    .g(builder.b())
                    .e()
                    .b(Api::class.java)
        }
        return api
    }

    /**
     * Emits at most one list holding one link, and always completes afterwards, even after an
     * error or when nothing matched.
     */
    fun emitLinks(link: String, label: String, quality: Int, emitter: ob2<List<LinkPlay>>) {
        try {
            val response = getApi().fetchPage(link).execute()
            // A null result throws, which the catch logs, so the emitter then completes without a
            // value.
            val body = response.a()!!.string()
            val file = findMatch(body, "(?<=file: ')(https?[^']+)")
            Log.d(TAG, "parseLinks: file $file")
            if (file.isNotEmpty()) {
                val cookies = CookieStore.getCookies("http://www.yourupload.com")
                // The range "bytes=0-" requests the whole file from its first byte.
                emitter.onNext(listOf(LinkPlay(
                        url = file,
                        label = label,
                        quality = quality,
                        cookies = cookies,
                        pageUrl = link,
                        range = "bytes=0-"
                )))
            }
        } catch (e: Exception) {
            Logger.logError(e)
        }
        // Kept outside the try so the stream ends on success and on failure alike.
        emitter.onComplete()
    }

    fun parseLinks(link: String, label: String, quality: Int, callback: yi1) {
        Log.d(TAG, "parseLinks: link $link")
        Log.d(TAG, "parseLinks: label $label")
        hb2.d<List<LinkPlay>> { emitter ->
            emitLinks(link, label, quality, emitter)
        }
                .J(wx2.d())
                .w(p6.a())
                .F({ callback.i(it) }, { Logger.logError(Exception(it)) })

    }
}
