/*
 * Turns an embed page into playable links, downloading it with the Playhide API client. parseLinks
 * runs fetchLinks on the io scheduler and delivers each emitted list to the callback on the
 * Android main thread. fetchLinks unpacks every eval( line on the page and emits one single-link
 * list per file entry found in a sources array.
 */
package xyz.pridatra.esp.anime.api.providers

import java.util.regex.Matcher
import java.util.regex.Pattern

import org.json.JSONArray

import unnamed.LinkCallback
import unnamed.Logger
import unnamed.Unpacker
import unnamed.findGroup
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import xyz.pridatra.esp.anime.model.LinkPlay

object Moonplayer {

    private fun fetchLinks(linkEmbed: String, label: String, isDub: Boolean, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {

            val body = Playhide.getApi().fetchUrl(linkEmbed).execute().body()
            val dom = body!!.string()
            val matcher: Matcher = Pattern.compile("eval\\(.+").matcher(dom)
            // Each match runs to the end of its line, since . does not match a newline; every
            // match is unpacked, not only the first.
            while (matcher.find()) {
                val dom2 = matcher.group()
                if (dom2.length > 0) {
                    val d = Unpacker(dom2).unpack()
                    if (d.findGroup("sources:(\\[[^\\]]+\\])", 1).length > 0) {
                        val g = d.findGroup("sources:(\\[[^\\]]+\\])", 1).replace("file:", "\"file\":")
                        val json = JSONArray(g)
                        val count = json.length().minus(1)
                        for (i in 0..count) {
                            val vidUrl = json.getJSONObject(i).getString("file")
                            // Quality is fixed at 720 rather than read from the source, and each
                            // URL reaches the callback in its own call.
                            emitter.onNext(listOf(LinkPlay(link = vidUrl, label = label, quality = 720, referer = linkEmbed, isDub = isDub)))
                        }
                    }
                }
            }

        } catch (e: Exception) {
            Logger.error(e)
        }
        // Lists emitted before an exception have already been delivered; completion still follows.
        emitter.onComplete()
    }

    fun parseLinks(linkEmbed: String, label: String, isDub: Boolean, callback: LinkCallback) {

        Observable.create<List<LinkPlay>> { fetchLinks(linkEmbed, label, isDub, it) }

            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ callback.onLinks(it) }, { Logger.error(Exception(it)) })
    }

}
