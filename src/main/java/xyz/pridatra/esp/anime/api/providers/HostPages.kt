/*
 * Holds the shared pieces of the host parsers: fetching a page with a referer, unpacking packed
 * player scripts, and running a parse off the main thread.
 */
package xyz.pridatra.esp.anime.api.providers

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import unnamed.LinkCallback
import unnamed.Logger
import unnamed.SiteApi
import unnamed.Unpacker
import unnamed.findMatch
import unnamed.text
import xyz.pridatra.esp.anime.model.LinkPlay

/**
 * Pages for the host parsers that only read pages, through SiteApi's client for the host's base
 * URL (which gives the user agent and cookies BaseUrlInterceptor adds).
 */
object HostPages {

    /** The text of the page at url, asked for with the given Referer. */
    fun fetchPage(baseUrl: String, url: String, referer: String): String =
            SiteApi.get(baseUrl).pageSync(url, referer).text()

    /** The player script of the page at url, unpacked from its eval(function(p,a,c,k,e,d)...). */
    fun fetchUnpacked(baseUrl: String, url: String, referer: String): String =
            Unpacker(fetchPage(baseUrl, url, referer).findMatch("eval\\(function\\(p,a,c,k,e,d\\).+")).unpack()
}

/**
 * Runs find on an IO thread and hands the links it added to callback on the main thread; when find
 * fails, the failure is logged and the links added so far are handed on.
 */
fun parseLinksOffMain(callback: LinkCallback, find: (MutableList<LinkPlay>) -> Unit) {
    // find fills one shared list. That list is emitted once, whether find returns or throws an
    // Exception, so the callback always gets a list, possibly empty or partial.
    Observable.create<List<LinkPlay>> { emitter ->
        val links = ArrayList<LinkPlay>()
        try {
            find(links)
        } catch (e: Exception) {
            Logger.log(e)
        }
        emitter.onNext(links)
        emitter.onComplete()
    }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ callback.onLinks(it) }, { Logger.log(Exception(it)) })
}
