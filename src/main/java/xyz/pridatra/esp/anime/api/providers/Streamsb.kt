package xyz.pridatra.esp.anime.api.providers

import java.util.regex.Pattern
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import unnamed.BaseUrlInterceptor
import unnamed.LinkCallback
import unnamed.Logger
import unnamed.RefererInterceptor
import unnamed.ResponseText
import unnamed.UserAgents
import unnamed.bq3
import unnamed.c21
import unnamed.hb2
import unnamed.ic2
import unnamed.ju2
import unnamed.jw2
import unnamed.kp
import unnamed.ob2
import unnamed.p6
import unnamed.px0
import unnamed.q11
import unnamed.u11
import unnamed.wx2
import unnamed.xu2
import unnamed.extractBaseUrl
import unnamed.findGroup
import unnamed.findMatch
import xyz.pridatra.esp.anime.model.LinkPlay
import xyz.pridatra.esp.anime.utils.AppConfig

object Streamsb {
    private val userAgent = UserAgents.random(false)
    private var api : StreamsbApi? = null

    @Synchronized
    fun getApi () : StreamsbApi {
        if (api == null) {
            val baseUrl = "https://streamsb.net"
            val httpClient = ic2.a()
            httpClient.a(BaseUrlInterceptor(baseUrl, userAgent))
            httpClient.a(RefererInterceptor(baseUrl))
            httpClient.a(HttpLoggingInterceptor().also { it.b(HttpLoggingInterceptor.Level.NONE) })

            api = xu2.b()
                .d(baseUrl)
                .a(jw2.d())
                .g(httpClient.b())
                .e().b(StreamsbApi::class.java)
        }

        return api!!
    }

    private fun loadLinks(linkEmbed: String, quality: String, isSubbed:Boolean, emitter: ob2<List<LinkPlay>>) {
        val links = ArrayList<LinkPlay>()
        try {
            val embedId = findGroup(linkEmbed, "(embed-|\\/e\\/)([^\\?\\.-]+)", 2)
            val key = AppConfig.getString(
                    "streamsb",
                    "/375664356a494546326c4b797c7c6e756577776778623171737/6d6144797752744a454267617c7c-id-7c7c4e61755a56456f34385243727c7c73747265616d7362"
            )
            val byteList = embedId.toByteArray()
            val hexEmbedId = c21.bytesToStringLowercase(byteList)
            val newKey = key.replace("-id-", hexEmbedId)
            val linkPayload = extractBaseUrl(linkEmbed) + newKey
            val jsonResponse = getApi().fetch(linkPayload, linkEmbed)
            val responseText = ResponseText.read(jsonResponse)
            val streamData = JSONObject(responseText).getJSONObject("stream_data")
            val playlistUrl = streamData.getString("file")

            //Get final link
            val playlistResponse = getApi().fetch(playlistUrl, linkEmbed)
            val pattern = Pattern.compile("#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+).*\\n(.+)")
            val matcher = pattern.matcher(ResponseText.read(playlistResponse))
            while (matcher.find()) {
                val finalLink = matcher.group(2)
                val finalQuality = matcher.group(1).toInt()
                var finalUrl = finalLink

                if (!finalLink.startsWith("http")) {
                    finalUrl = if (!finalLink.startsWith("/")) {
                        val regexBaseUrl = findMatch(playlistUrl, "http.+\\/")
                        regexBaseUrl + finalLink
                    } else {
                        val baseUrl = extractBaseUrl(playlistUrl)
                        baseUrl + finalLink
                    }
                }

                links.add(LinkPlay(
                    source = finalUrl,
                    animeReleaseSource= quality,
                    label = finalQuality,
                    referer= linkEmbed,
                    isSubbed= isSubbed,
                    userAgent= userAgent
                ))
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }
        
        emitter.onNext(links)
        emitter.onComplete()
    }

    fun parseLinks(link: String, label: String, isSubbed: Boolean, referer: String, callback: LinkCallback) {
        hb2.d<List<LinkPlay>> {
            loadLinks(link, label, isSubbed, it)
        }.J(wx2.d())
            .w(p6.a())
            .F({ links ->
                callback.onLinks(links)
            }, {
                Logger.logException(Exception(it))
            })
    }


    interface StreamsbApi {
        @u11("watchsb: sbstream")
        @px0
        fun fetch(@bq3 url: String, @q11("Referer") referer: String): kp<ju2>
    }
}
