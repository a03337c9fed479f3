package xyz.pridatra.esp.anime.api.providers

import okhttp3.logging.HttpLoggingInterceptor
import org.apache.commons.lang3.StringEscapeUtils
import org.json.JSONArray
import unnamed.BaseUrlInterceptor
import unnamed.LinkCallback
import unnamed.Logger
import unnamed.RefererInterceptor
import unnamed.Unpacker
import unnamed.bq3
import unnamed.findGroup
import unnamed.findMatch
import unnamed.hb2
import unnamed.ic2
import unnamed.ju2
import unnamed.jw2
import unnamed.kp
import unnamed.p6
import unnamed.px0
import unnamed.wx2
import unnamed.xu2
import xyz.pridatra.esp.anime.model.LinkPlay

object Files {

    lateinit var api: FilesApi
    @Synchronized
    fun getApi(): FilesApi {
        if(!Files::api.isInitialized)
            Files::api.set(
                    xu2.b().d("https://files.im")
                            .g(ic2.a()
                                    .a(BaseUrlInterceptor("https://files.im"))
                                    .a(RefererInterceptor("https://files.im"))
                                    .a(HttpLoggingInterceptor().apply { b(HttpLoggingInterceptor.Level.NONE) })
                                    .b())
                            .a(jw2.d())
                            .e().b(FilesApi::class.java)
            )
        return api
    }
    fun parseLinks(original: LinkPlay, callback: LinkCallback) {
        val link = original.link
        val label = original.label
        val subtitle = original.subtitle

        hb2.d<List<LinkPlay>> { emitter ->
            try {
                var url = link
                if (!link.endsWith(".html")){
                    val id = link.findGroup("\\/([^\\/]+)$", 1)
                    url = link.findMatch("https?:\\/\\/[^\\/]+")+"/embed-"+id+".html"
                }
                val doc = getApi().getPage(url).execute()
                val eval = doc.a()!!.string().findMatch("eval\\(function.+")
                if (eval.isNotEmpty()){
                    val unpack = Unpacker(eval).unpack()
                    // An empty result means the unpacked script has no sources array in plain
                    // form.
                    var sourcesArr = unpack.findGroup("sources.+(\\[.+\\])", 1, "")
                    if (sourcesArr.isEmpty()) {
                        //no sources in the unpacked script, so try to decode it
                        val decodedScript = StringEscapeUtils.unescapeJava(unpack.decodeScripts())
                        Logger.log("FILES", decodedScript)
                        sourcesArr = decodedScript.findGroup("sources.+(\\[.+\\])", 1, "")
                    }

                    // No keys are quoted here, so the captured array must already be valid JSON,
                    // or parsing throws.
                    val sources = JSONArray(sourcesArr)
                    val links = mutableListOf<LinkPlay>()
                    for (i in 0 until sources.length()){
                        val g = sources.getJSONObject(i)
                        // Each source keeps the original's quality and subtitle, and the page URL
                        // becomes the referer.
                        links.add(LinkPlay(g.getString("file"), label, original.quality, referer = url, subtitle = subtitle))
                    }
                    // Emitted only when a packed script was found and parsed. Otherwise, or after
                    // an error, only completion is signalled.
                    emitter.onNext(links)
                }
            }catch (e: Exception){
                Logger.logException(e)
            }
            emitter.onComplete()
        }.J(wx2.d()).w(p6.a())
                .F({
                    callback.onLinks(it)
                }, {
                    Logger.logException(Exception(it))
                })


    }

    interface FilesApi {
        @px0
        fun getPage(@bq3 url: String):kp<ju2>
    }
}
