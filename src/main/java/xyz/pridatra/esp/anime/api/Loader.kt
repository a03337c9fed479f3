/*
 * Defines the base class for per-site anime scrapers, plus the static code that turns one episode
 * into playable links. Subclasses supply search, episode listing and anime resolution.
 * getLinkPlayObservable uses these directly when the anime already belongs to this source;
 * otherwise it searches this source for a matching title, reloads that entry's episodes and keeps
 * those with the same title. The companion's loadLinks creates one loader per selected source and
 * subscribes to each on the io scheduler. Embed results go to resolveLinkPlay, which picks a host
 * parser by URL substring. The static loadedUrls list records each dispatched URL until
 * clearLoadedUrls empties it.
 */
package xyz.pridatra.esp.anime.api

import android.app.Activity
import android.content.Context
import android.net.http.SslError
import android.util.Log
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.concurrent.TimeUnit
import unnamed.AllAnimeLoader
import unnamed.AloAnimeLoader
import io.reactivex.android.schedulers.AndroidSchedulers
import unnamed.AnimeBlixLoader
import unnamed.AnimeBumLoader
import unnamed.AnimeEpisodeLoader
import unnamed.AnimeFenixLoader
import unnamed.AnimeHayLoader
import unnamed.AnimeIdLoader
import unnamed.AnimeLatinoHdLoader
import unnamed.AnimeMovil2Loader
import unnamed.AnimeOnlineLoader
import unnamed.AnimeSpaceLoader
import unnamed.AnimeSpsLoader
import unnamed.AnimeTwLoader
import unnamed.AnimeXpertoLoader
import io.reactivex.disposables.CompositeDisposable
import unnamed.CookieStore
import unnamed.CrunchyrollLoader
import io.reactivex.Emitter
import unnamed.JkanimeLoader
import unnamed.LinkCallback
import unnamed.Logger
import io.reactivex.Observable
import unnamed.OnePieceMovilLoader
import unnamed.OtakusTvLoader
import unnamed.Preferences
import unnamed.RzAnimeLoader
import io.reactivex.schedulers.Schedulers
import unnamed.SourceFilter
import unnamed.SuperAnimesLoader
import unnamed.TioAnimeLoader
import unnamed.YtanimeLoader
import xyz.pridatra.esp.anime.api.animeflv.AnimeflvLoader
import xyz.pridatra.esp.anime.api.mundodonghua.MundoDonghuaLoader
import xyz.pridatra.esp.anime.api.myanimelist.MyanimelistLoader
import xyz.pridatra.esp.anime.api.providers.Anishin
import xyz.pridatra.esp.anime.api.providers.Anonfiles
import xyz.pridatra.esp.anime.api.providers.Clipwatching
import xyz.pridatra.esp.anime.api.providers.Cloud9
import xyz.pridatra.esp.anime.api.providers.Cloudvideo
import xyz.pridatra.esp.anime.api.providers.DoodTo
import xyz.pridatra.esp.anime.api.providers.Embedwish
import xyz.pridatra.esp.anime.api.providers.Fastream
import xyz.pridatra.esp.anime.api.providers.Files
import xyz.pridatra.esp.anime.api.providers.Fmoon
import xyz.pridatra.esp.anime.api.providers.FvipLions
import xyz.pridatra.esp.anime.api.providers.Gogostream
import xyz.pridatra.esp.anime.api.providers.GoogleDrive
import xyz.pridatra.esp.anime.api.providers.Gounlimited
import xyz.pridatra.esp.anime.api.providers.Jetload
import xyz.pridatra.esp.anime.api.providers.JkanimePlayer
import xyz.pridatra.esp.anime.api.providers.Jwplayer
import xyz.pridatra.esp.anime.api.providers.Mainru
import xyz.pridatra.esp.anime.api.providers.Mixdrop
import xyz.pridatra.esp.anime.api.providers.Moonmov
import xyz.pridatra.esp.anime.api.providers.Moonplayer
import xyz.pridatra.esp.anime.api.providers.Movhide
import xyz.pridatra.esp.anime.api.providers.Mp4Upload
import xyz.pridatra.esp.anime.api.providers.Mp4sh
import xyz.pridatra.esp.anime.api.providers.OkRu
import xyz.pridatra.esp.anime.api.providers.Openstream
import xyz.pridatra.esp.anime.api.providers.Playhide
import xyz.pridatra.esp.anime.api.providers.Playtube
import xyz.pridatra.esp.anime.api.providers.Rovideo
import xyz.pridatra.esp.anime.api.providers.Sendvid
import xyz.pridatra.esp.anime.api.providers.SfastWish
import xyz.pridatra.esp.anime.api.providers.Solidfiles
import xyz.pridatra.esp.anime.api.providers.Streamium
import xyz.pridatra.esp.anime.api.providers.Streamlare
import xyz.pridatra.esp.anime.api.providers.Streamsb
import xyz.pridatra.esp.anime.api.providers.Streamtape
import xyz.pridatra.esp.anime.api.providers.Streamx
import xyz.pridatra.esp.anime.api.providers.Supervideo
import xyz.pridatra.esp.anime.api.providers.Upstream
import xyz.pridatra.esp.anime.api.providers.Uqload
import xyz.pridatra.esp.anime.api.providers.Vgembed
import xyz.pridatra.esp.anime.api.providers.Videobin
import xyz.pridatra.esp.anime.api.providers.VidhPro
import xyz.pridatra.esp.anime.api.providers.VidhVip
import xyz.pridatra.esp.anime.api.providers.Vidlox
import xyz.pridatra.esp.anime.api.providers.Vidnext
import xyz.pridatra.esp.anime.api.providers.Vidoo
import xyz.pridatra.esp.anime.api.providers.Vidoza
import xyz.pridatra.esp.anime.api.providers.Vidstreaming
import xyz.pridatra.esp.anime.api.providers.Voe
import xyz.pridatra.esp.anime.api.providers.WishEmbed
import xyz.pridatra.esp.anime.api.providers.Wolfstream
import xyz.pridatra.esp.anime.api.providers.Yourupload
import xyz.pridatra.esp.anime.api.providers.Zplayer
import xyz.pridatra.esp.anime.model.Anime
import xyz.pridatra.esp.anime.model.Episode
import xyz.pridatra.esp.anime.model.LinkPlay
import xyz.pridatra.esp.anime.utils.AppConfig

/**
 * Subclasses must implement searchAnimes, loadEpisodes and resolveAnime, and supply links by
 * overriding getLinkPlays or emitLinkPlays. The base class combines these into cross-source
 * matching and Rx wrappers.
 */
abstract class Loader {

    /**
     * Identifies the source this loader serves. getLinkPlayObservable compares it with
     * anime.animeSource to decide whether the anime must first be found on this source.
     */
    abstract val animeSource: AnimeSource

    /**
     * prepareWebView loads this URL and also uses it to read and store the site's cookies and user
     * agent.
     */
    open val baseUrl: String
        get() = animeSource.url

    /**
     * Passed to timeout() in loadLinks, in milliseconds. 0 means no timeout.
     */
    open val timeout: Long
        get() = 0

    /**
     * The default create block never calls onNext or onComplete, so subscribers get nothing until
     * a subclass overrides this.
     */
    open val emptyAnimeObservable: Observable<Anime>
        get() = Observable.create { }

    /**
     * As with emptyAnimeObservable, the default never emits or completes.
     */
    open val sourceFilters: Observable<List<SourceFilter>>
        get() = Observable.create { }


    /**
     * getEpisodesObservable calls this without a title. getLinkPlayObservable passes the wanted
     * episode's title so an implementation can narrow its result.
     */
    abstract fun loadEpisodes(anime: Anime, episodeTitle: String = ""): List<Episode>

    /**
     * The work runs when subscribed, on the subscriber's scheduler. An exception thrown by
     * loadEpisodes inside Observable.create reaches subscribers as onError.
     */
    fun getEpisodesObservable(anime: Anime): Observable<List<Episode>> {
        return Observable.create {

            it.onNext(loadEpisodes(anime))
            it.onComplete()
        }
    }

    /**
     * Open hook; the default observable never emits or completes.
     */
    open fun getEmptyAnimeListObservable(anime: Anime): Observable<List<Anime>> {
        return Observable.create { }
    }

    /**
     * Emits a single search result list, then completes. Failures in searchAnimes reach the
     * subscriber as onError.
     */
    fun searchAnimeObservable(keyword: String): Observable<List<Anime>> {
        return Observable.create {

            it.onNext(searchAnimes(keyword))
            it.onComplete()
        }
    }

    /**
     * Emits one list per matched episode and may emit several before completing. When no anime or
     * episode matches on this source, it emits a single empty list so the subscriber still
     * receives a value.
     */
    fun getLinkPlayObservable(animeRaw: Anime, episodeIndex: Int): Observable<List<LinkPlay>> {

        return Observable.create {

            // Same source: the episode is taken directly by index. An index outside the episodes
            // list throws inside create and becomes onError.
            if(animeSource == animeRaw.animeSource) {
                emitLinkPlays(animeRaw.episodes[episodeIndex], animeRaw, it)
            } else {

                // Different source: the first search uses the raw anime's cleanTitle, and
                // findMatchingAnime picks the first acceptable result.
                var anime: Anime? = findMatchingAnime(animeRaw, searchAnimes(animeRaw.cleanTitle))

                // Fallback second search, so at most two searches run per call. MUNDODONGHUA
                // searches by shortName; every other source searches by simpleEnglishName.
                if (anime == null) {
                    if(animeSource == AnimeSource.MUNDODONGHUA) {
                        Log.d(TAG, "findAnimeAndGetLinkPlay: anime null 1 ${animeRaw.shortName}")

                        anime = findMatchingAnime(animeRaw, searchAnimes(animeRaw.shortName))
                    } else
                        anime = findMatchingAnime(animeRaw, searchAnimes(animeRaw.simpleEnglishName))
                }

                if (anime != null) {
                    // The title lets the subclass return only likely episodes, though it may still
                    // return several.
                    var episodesMatch =
                        loadEpisodes(anime, animeRaw.episodes[episodeIndex].title)
                    if (episodesMatch.isNotEmpty()) {
                        // Single anime keep every returned episode. Series are cut to entries
                        // whose title equals the requested episode's title exactly.
                        if(!anime.isSingleAnime)
                            episodesMatch = filterMatchingEpisodes(animeRaw.episodes[episodeIndex], episodesMatch)

                        if(episodesMatch.isNotEmpty()) {
                            Log.d(TAG, "findAnimeAndGetLinkPlay: episodesMatch ${episodesMatch.size}")
                            // Each matching episode emits its own list through emitLinkPlays. Two
                            // matches therefore give two onNext calls, each handled separately in
                            // loadLinks.
                            episodesMatch.forEach { episode ->
                                emitLinkPlays(episode, anime, it)

                            }
                        } else  it.onNext(emptyList())
                    } else  it.onNext(emptyList())
                } else  it.onNext(emptyList())
            }

            // Completes only after every emission, including lists emitted synchronously by an
            // overridden emitLinkPlays. A timeout set in loadLinks applies until the first item
            // and between later items.
            it.onComplete()
        }
    }

    /**
     * Default for sources that produce no links. A subclass overrides this for a single
     * synchronous list, or emitLinkPlays for anything else.
     */
    open fun getLinkPlays(episode: Episode, anime: Anime): List<LinkPlay> {
        return emptyList()
    }

    /**
     * Override point for sources that need to emit more than once per episode, or that build lists
     * differently. The default forwards one getLinkPlays result.
     */
    open fun emitLinkPlays(episode: Episode, anime: Anime, emitter: Emitter<List<LinkPlay>>) {
        emitter.onNext( getLinkPlays(episode, anime))
    }

      /**
       * Walks the search results in order and returns the first resolved anime that passes the
       * checks, or null when none does. There are two paths. When the search-result title matches,
       * the anime is resolved and must have the same isSingleAnime flag and start year; the year
       * check is waived for MUNDODONGHUA candidates. Otherwise the candidate is still resolved,
       * and its resolved titles are compared with the same flag check and an always-enforced year
       * check. Each return@forEachIndexed moves on to the next candidate.
       */
      fun findMatchingAnime(anime: Anime, animes: List<Anime>) : Anime? {
          animes.forEachIndexed { index, it ->
              val isMatchTitle = isMatchingTitle(anime, it)
              if(isMatchTitle) {
                  Log.d(TAG, "findAnimeInList: isMatchTitle ${it.animeSource}")
                  val resolvedAnime = resolveAnime(it)
                  // A movie or single anime is never paired with a series, or the reverse, even
                  // when the titles agree.
                  if(anime.isSingleAnime != resolvedAnime.isSingleAnime){
                      Logger.log("Loader", "${anime.isSingleAnime} ${resolvedAnime.isSingleAnime}")
                      return@forEachIndexed
                  }
                  val isYearMatch = isSameStartYear(anime, resolvedAnime)
                  // Only this direct-title path waives the year check, and only when the candidate
                  // comes from MUNDODONGHUA.
                  if(!isYearMatch && it.animeSource != AnimeSource.MUNDODONGHUA) {
                      Logger.log("Loader", "${anime.year} ${resolvedAnime.year}")
                      return@forEachIndexed
                  }
                  Log.d(TAG, "findAnimeInList: 1 ${it.title} ${it.id} ${it.animeSource}")
                  return resolvedAnime
              } else {
                  Logger.log("Loader", "${anime.normalizedTitle} ${it.normalizedTitle}")
                  // Candidates whose listed title does not match are still resolved, because the
                  // resolved entry may carry names that do match. Every non-matching result
                  // therefore costs one resolveAnime call.
                  val resolvedAnime = resolveAnime(it)

                  val isHiddenMatchTitle = isMatchingTitle(anime, resolvedAnime)
                  if(isHiddenMatchTitle) {
                      Log.d(TAG, "findAnimeInList: 2 ${it.title} ${resolvedAnime.title} ${it.animeSource}")
                      if(anime.isSingleAnime != resolvedAnime.isSingleAnime) {
                          Logger.log("Loader", "${anime.isSingleAnime} ${resolvedAnime.isSingleAnime}")
                          return@forEachIndexed
                      }

                      val isYearMatch = isSameStartYear(anime, resolvedAnime)
                      // Unlike the direct path, a year mismatch rejects the candidate here
                      // whatever its source.
                      if(!isYearMatch) {
                          Logger.log("Loader", "${anime.year} ${resolvedAnime.year}")
                          return@forEachIndexed
                      }
                      return resolvedAnime
                  }

                  return@forEachIndexed
              }
          }
          return null
      }

    /**
     * Keeps every episode whose title equals the target's, with case and spacing significant, in
     * the original order. Duplicates stay, and no match gives an empty list.
     */
    open fun filterMatchingEpisodes(episode: Episode, episodes: List<Episode>): List<Episode> {
        val episodesMatch = arrayListOf<Episode>()
        episodes.forEach {
            if(episode.title == it.title) {
                episodesMatch.add(it)
            }
        }
        return episodesMatch
    }


    /**
     * Creates an offscreen WebView, enables JavaScript, DOM storage and cookies, then loads
     * baseUrl. When the page finishes, the site's cookies and the view's user agent are saved in
     * CookieStore under baseUrl. Because this constructs a WebView, it has to run on the main
     * thread. The view is not kept by this method after loadUrl returns.
     */
    open fun prepareWebView(context: Activity) {

        val webView = WebView(context)
        val settings = webView.settings
        settings.javaScriptEnabled = true

        settings.allowUniversalAccessFromFileURLs = false
        settings.allowFileAccessFromFileURLs = false

        settings.domStorageEnabled = true

        settings.cacheMode = WebSettings.LOAD_DEFAULT

        val cookieManager = CookieManager.getInstance()

        cookieManager.setAcceptCookie(true)

        // Third-party cookies are accepted for this view only, so cookies set by embedded content
        // are also stored.
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        webView.setWebViewClient(object : WebViewClient() {

            override fun onPageFinished(view: WebView?, url: String?) {
                // Cookies are read for baseUrl, not for the finished url. After a redirect to
                // another host, the lookup may find nothing and nothing is saved. This runs on
                // every finished page load, saving each time cookies exist.
                val cookies = CookieManager.getInstance().getCookie(baseUrl)
                Logger.log("WEBVIew", "onPageFinished $baseUrl $cookies")
                if(cookies != null) {
                    Logger.log("WEBVIew", "onPageFinished ${view?.settings?.userAgentString}")
                    CookieStore.saveCookies(cookies, baseUrl)
                    CookieStore.saveUserAgent(baseUrl, view?.settings?.userAgentString!!)
                }
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                Logger.log("WEBVIew", "onReceivedSslError ")
            }
        })

         // Starts the load; cookies and the user agent are captured later in onPageFinished.
         webView.loadUrl(baseUrl)

        Logger.log("WEBVIew", "init $baseUrl")
    }

    /**
     * Returns this source's results for a keyword. getLinkPlayObservable passes them to
     * findMatchingAnime in the order returned, so an earlier acceptable result wins.
     */
    abstract fun searchAnimes(keyword: String): List<Anime>

    /**
     * True when any of seven pairings agree. Most compare lowercased strings; shortName against
     * title is compared exactly. Several pairings run only when the raw anime's field is
     * non-empty. For example, a raw normalizedTitle "Foo Bar" matches a candidate's "foo bar"
     * through the first test.
     */
    open fun isMatchingTitle(rawAnime: Anime, anime: Anime): Boolean {
        //check title or englishName
        return rawAnime.normalizedTitle.lowercase() == anime.normalizedTitle.lowercase() ||
                (rawAnime.title.isNotEmpty() && rawAnime.shortName == anime.title) ||
                (rawAnime.title.isNotEmpty() && rawAnime.title.lowercase() == anime.englishName!!.lowercase()) ||
                (rawAnime.englishName!!.isNotEmpty() && rawAnime.englishName!!.lowercase() == anime.title.lowercase()) ||
                (rawAnime.englishName!!.isNotEmpty() && rawAnime.cleanEnglishName.lowercase() == anime.normalizedTitle.lowercase()) ||
                (rawAnime.englishName!!.isNotEmpty() && rawAnime.englishName!!.lowercase() == anime.englishName!!.lowercase()) ||
                (rawAnime.originalName!!.isNotEmpty() && rawAnime.originalName!!.lowercase() == anime.originalName!!.lowercase())

    }

    /**
     * Compares the first four characters of each year string, and both must be non-empty.
     * "2019-04" and "2019" match, "2019" and "2020" do not, and an empty year on either side
     * always fails.
     */
    open fun isSameStartYear(rawAnime: Anime, anime: Anime): Boolean{
        return rawAnime.year.length > 0 && anime.year.length > 0 &&
                rawAnime.year.take(4) == anime.year.take(4)

    }

    /**
     * Expands a search result into the entry that findMatchingAnime checks. Its result, not the
     * search result, is what getLinkPlayObservable loads episodes from.
     */
    abstract fun resolveAnime(anime: Anime): Anime

    /**
     * Wraps resolveAnime so it runs on the subscribing scheduler, emitting once and completing.
     */
    fun getResolvedAnimeObservable(anime: Anime): Observable<Anime> {
        return Observable.create {
            it.onNext(resolveAnime(anime))
            it.onComplete()
        }
    }


    companion object {
        /**
         * Shared by every loader and every loadLinks call. Only resolveLinkPlay reads and adds to
         * it, and that runs in subscribers observed on the main thread.
         */
        private val loadedUrls: ArrayList<String> = arrayListOf()

        val TAG = "Loader_T"

        /**
         * A new list is built on each access. Its order sets the order in which loadLinks creates
         * and subscribes the extra loaders, after the anime's own source.
         */
        val parallelSources: List<AnimeSource>
            get() = listOf(
                AnimeSource.ANIMEFENIX,
                AnimeSource.ANIMEBLIX,
                AnimeSource.ANIMEFLV,
                AnimeSource.JKANIME,
                AnimeSource.OTAKUSTV,
                AnimeSource.TIOANIME,
                AnimeSource.ANIMEONLINE,
                AnimeSource.ANIMEID,
                AnimeSource.YTANIME,
                AnimeSource.ANIMEMOVIL2,
                AnimeSource.MUNDODONGHUA,
                AnimeSource.ANIMELATINOHD,
                AnimeSource.ANIMEBUM
            )

        fun clearLoadedUrls() {
            loadedUrls.clear()
        }

        /**
         * Returns a new loader on each call. Because the when has no else branch and is used as a
         * value, any new AnimeSource value needs its own branch here.
         */
        fun createLoader(animeSource: AnimeSource): Loader {
            Log.d("TAG", "createLoader: animeSource $animeSource ")
            return when (animeSource) {
                AnimeSource.ANIMEHAY -> AnimeHayLoader()
                AnimeSource.CRUNCHYROLL -> CrunchyrollLoader()
                AnimeSource.MYANIMELIST -> MyanimelistLoader()
                AnimeSource.ANIMEFENIX -> AnimeFenixLoader()
                AnimeSource.ANIMEEPISODE -> AnimeEpisodeLoader()
                AnimeSource.SUPERANIMES -> SuperAnimesLoader()
                AnimeSource.OTAKUSTV -> OtakusTvLoader()
                AnimeSource.JKANIME -> JkanimeLoader()
                AnimeSource.TIOANIME -> TioAnimeLoader()
                AnimeSource.ANIMEONLINE -> AnimeOnlineLoader()
                AnimeSource.ANIMEFLV -> AnimeflvLoader()
                AnimeSource.ANIMEID -> AnimeIdLoader()
                AnimeSource.YTANIME -> YtanimeLoader()
                AnimeSource.ANIMETW -> AnimeTwLoader()
                AnimeSource.ANIMEMOVIL2 -> AnimeMovil2Loader()
                AnimeSource.ANIMEBLIX -> AnimeBlixLoader()
                AnimeSource.ANIMESPACE -> AnimeSpaceLoader()
                AnimeSource.ANIMESPS -> AnimeSpsLoader()
                AnimeSource.ALOANIME -> AloAnimeLoader()
                AnimeSource.ANIMELATINOHD -> AnimeLatinoHdLoader()
                AnimeSource.RZANIME -> RzAnimeLoader()

                AnimeSource.ONEPIECEMOVIL -> OnePieceMovilLoader()
                AnimeSource.ANIMEBUM -> AnimeBumLoader()
                AnimeSource.ALLANIME -> AllAnimeLoader()
                AnimeSource.ANIMEXPERTO -> AnimeXpertoLoader()
                AnimeSource.MUNDODONGHUA -> MundoDonghuaLoader()
            }
        }

        /**
         * Builds a throwaway loader for each WebView source that is not listed as unsupported, so
         * that its site's cookies and user agent get stored. It calls prepareWebView, so it must
         * run on the main thread.
         */
        fun initWebViews(activity: Activity) {
            val unsupportedSources = AppConfig.unsupportedSources()
            AppConfig.webViewSources().forEach { animeSource ->
                if (unsupportedSources.indexOf(animeSource) < 0) {
                    createLoader(animeSource).prepareWebView(activity)
                }
            }
        }

        /**
         * True when at least one link is an embed; an empty list gives false.
         */
        private fun containsPlayableLink(links: List<LinkPlay>): Boolean {
            links.forEach { linkPlay -> if (linkPlay.isEmbed) return true }
            return false
        }

        /**
         * Starts one link search per selected source, all running at the same time. Results reach
         * callback on the main thread as each source finishes. The returned CompositeDisposable
         * cancels all of them together. Errors and timeouts are only logged, so one failing source
         * does not stop the others.
         */
        fun loadLinks(
            context: Context,
            anime: Anime,
            episodeIndex: Int,
            callback: LinkCallback
        ): CompositeDisposable {
            // The anime's own source always comes first.
            val animeSourceLoaders = arrayListOf<AnimeSource>()
            animeSourceLoaders.add(anime.animeSource)

            // Extra sources are added only when both preferences are true; otherwise only the
            // anime's own source is queried.
            if (Preferences.isParallelSourcesAvailable()) {
                if (Preferences.isParallelSourcesEnabled()) {
                    parallelSources.forEach {

                        // Skipping the own source keeps the list free of duplicates, so a single
                        // remove per unsupported source clears it.
                        if (it != anime.animeSource) {
                            animeSourceLoaders.add(it)
                        }

                    }

                    //remove unsupported
                    AppConfig.unsupportedSources().forEach {
                        // This can also remove the anime's own source if it is listed as
                        // unsupported, leaving possibly no sources at all.
                        animeSourceLoaders.remove(it)
                    }
                }
            }

            // Owns every source subscription created below. Disposing it stops all of them and,
            // through liveCallback, blocks later host results.
            val compositeDisposable = CompositeDisposable()
            // Links that a host parser finds after the load was disposed are not delivered.
            val liveCallback = object : LinkCallback {
                override fun onLinks(links: List<LinkPlay>) {
                    if (!compositeDisposable.isDisposed) callback.onLinks(links)
                }
            }

            Log.d(TAG, "loadLinks: sources size  ${animeSourceLoaders.size}")
            animeSourceLoaders.forEachIndexed { index, animeSource ->
                val loader = createLoader(animeSource)

                Log.d(TAG, "loadLinks: it $animeSource" )

                // The timeout is added only for loaders whose timeout is above zero. When it
                // fires, the error goes to the error handler below and is logged.
                val disposable = loader.getLinkPlayObservable(anime, episodeIndex)
                    .let { if (loader.timeout > 0) it.timeout(loader.timeout, TimeUnit.MILLISECONDS) else it }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ links ->

                        Log.d(TAG, "loadLinks: links ${animeSource.name} $links" )
                        // Empty lists, such as the no-match signal from getLinkPlayObservable, are
                        // ignored. If any entry is an embed, only links[0] is passed to
                        // resolveLinkPlay, whichever entry was the embed. Lists without embeds go
                        // straight to callback.
                        if (links.isNotEmpty()) {
                            if (containsPlayableLink(links))
                                resolveLinkPlay(context, links[0], liveCallback)
                            else
                                callback.onLinks(links)
                        }

                    }) { e ->
                        Logger.logException(Exception(e))
                    }


                // Added after subscribing; a source that has already finished leaves a disposed
                // entry, which is harmless.
                compositeDisposable.add(disposable)
            }
            return compositeDisposable

        }

        /**
         * Sends a link to the first host parser whose URL test matches, so branch order decides
         * the parser. A URL that matches no branch is dropped silently. Parsers receive the
         * guarded callback from loadLinks and report their results through it.
         */
        private fun resolveLinkPlay(
            context: Context,
            linkPlay: LinkPlay,
            callback: LinkCallback
        ) {

            val url = linkPlay.link
            Logger.log("LOADER", url)
            // Each URL is dispatched at most once between calls to clearLoadedUrls, which the
            // screens make before loading another episode. Repeats from other sources are ignored.
            if (!loadedUrls.contains(url)) {

                // Each test is a plain substring check anywhere in the URL, including query
                // strings.
                if (url.contains("ok.ru")) {

                    OkRu.loadLinks(
                        url,
                        linkPlay.label,
                        callback
                    )

                } else if (url.contains("drive.google")) {
                    GoogleDrive.parseLinks(
                        url,
                        linkPlay.label, linkPlay.subtitle, callback
                    )
                } else if (P2p.isEmbedLink(url)) {
                    P2p.parseLinks(url, linkPlay.label, linkPlay.referer, callback)
                } else if (url.contains("vidstreaming")) {
                    Vidstreaming.parseLinks(url, linkPlay.label, callback)
                } else if (url.contains("cloud9")) {
                    Cloud9.parseLinks(
                        url,
                        linkPlay.label,
                        callback
                    )
                } else if (url.contains("mixdrop")) {
                    Mixdrop.parseLinks(
                        url,
                        linkPlay.label,
                        linkPlay.isDub,
                        callback
                    )
                } else if (url.contains("mp4upload")) {
                    Mp4Upload.parseLink(
                        url,
                        linkPlay.label,
                        linkPlay.quality,
                        linkPlay.isDub,
                        callback
                    )
                } else if (url.contains("gounlimited")) {
                    Gounlimited.parseLinks(
                        url,
                        linkPlay.label,
                        callback
                    )
                } else if (url.contains("streamx.me")) {
                    Streamx.parseLinks(
                        url,
                        linkPlay.label,
                        linkPlay.referer,
                        callback
                    )
                } else if ((url.contains("openstream.io") && url.contains("hls"))) {
                    Openstream.loadLinks(
                        url,
                        linkPlay.label,
                        callback
                    )
                } else if (url.contains("streamtape")) {
                    Streamtape.parseLinks(url, linkPlay.label, linkPlay.referer, linkPlay.isDub, callback)
                } else if (url.contains("dood")) {
                    DoodTo.parseLinks(
                        linkPlay,
                        callback
                    )
                } else if (url.contains("mp4.sh")) {
                    Mp4sh.parseLinks(
                        url,
                        linkPlay.label,
                        linkPlay.referer,
                        callback
                    )
                } else if (url.contains("gogo-stream")) {
                    Gogostream.parseLinks(
                        url,
                        linkPlay.label,
                        linkPlay.referer,
                        callback
                    )
                } else if (url.contains("rovideo")) {
                    Rovideo.parseLinks(
                        url,
                        linkPlay.label,
                        linkPlay.referer,
                        callback
                    )
                } else if (url.contains("sendvid")) {
                    Sendvid.parseLinks(
                        url,
                        linkPlay.label,
                        linkPlay.referer,
                        callback
                    )
                } else if (url.contains("yourupload")) {
                    Yourupload.parseLinks(
                        url,
                        linkPlay.label,
                        linkPlay.quality,
                        callback
                    )
                } else if (url.contains("streamium.xyz") || url.contains("gocdn.html")) {
                    Streamium.parseLinks(
                        url,
                        linkPlay.label,
                        linkPlay.referer,
                        callback
                    )
                } else if (url.contains("jetload")) {
                    Jetload.parseLinks(linkPlay, callback)
                } else if (url.contains("clipwatching")) {
                    Clipwatching.parseLinks(linkPlay, callback)
                } else if (url.contains("vidlox")) {
                    Vidlox.parseLinks(linkPlay, callback)
                } else if (url.contains("vidoza")) {
                    Vidoza.parseLinks(linkPlay, callback)
                } else if (url.contains("videobin")) {
                    Videobin.parseLinks(linkPlay, callback)
                } else if (url.contains("vidnext")) {
                    Vidnext.parseLinks(
                        url,
                        linkPlay.label,
                        linkPlay.referer,
                        callback
                    )
                } else if (url.contains("vidoo")) {
                    Vidoo.parseLinks(url, linkPlay.label, callback)
                } else if (url.contains("supervideo")) {
                    Supervideo.parseLinks(url, linkPlay.label, callback)
                } else if (url.contains("upstream")) {
                    Upstream.links(linkPlay, callback)
                } else if (url.contains("cloudvideo")) {
                    Cloudvideo.parseLinks(
                        url,
                        linkPlay.label,
                        linkPlay.referer,
                        callback
                    )
                } else if (url.contains("playtube")) {
                    Playtube.parseLinks(linkPlay, callback)
                } else if (url.contains("anishin.xyz")) {
                    Anishin.parseLinks(linkPlay, callback)
                } else if (url.contains("anonfiles")) {
                    Anonfiles.parseLinks(url, linkPlay.label, callback)
                } else if (url.contains("zplayer")) {
                    Zplayer.parseLinks(url, linkPlay.label, callback)
                } else if (url.contains("jwplayer")) {
                    Jwplayer.parseLinks(url, linkPlay.label, callback)
                } else if (url.contains("files.im")) {
                    Files.parseLinks(linkPlay, callback)
                } else if (url.contains(Regex("streamsb|sbembed|sbvideo|sbplay|sbcloud1|cloudemb|sbplay1|sbnet|sblongvu|sbrulz|watchsb|lvturbo|sbbrisk|sbrapid"))) {
                    Streamsb.parseLinks(
                        url,
                        linkPlay.label,
                        linkPlay.isDub,
                        linkPlay.referer,
                        callback
                    )
                } else if (url.contains("fastream")) {
                    Fastream.parseLinks(
                        url,
                        linkPlay.label,
                        callback
                    )
                } else if (url.contains("uqload")) {
                    Uqload.parseLinks(
                        url,
                        linkPlay.label,
                        callback
                    )
                } else if (url.contains("wolfstream")) {
                    Wolfstream.parseLinks(
                        url,
                        linkPlay.label,
                        callback
                    )
                } else if (url.contains("jkanime")) {
                    JkanimePlayer.parseLinks(
                        url,
                        linkPlay.label,
                        callback
                    )
                } else if (url.contains("solidfiles")) {
                    Solidfiles.parseLinks(
                        url,
                        linkPlay.label,
                        callback
                    )
                } else if (url.contains("filemoon")) {
                    // Because this check comes first, every URL containing "filemoon" is handled
                    // here.
                    Fmoon.parseLink(linkPlay, callback)
                } else if (url.contains("vidhidepro")) {
                    VidhPro.parseLink(linkPlay, callback)
                } else if (url.contains("vidhidevip")) {
                    VidhVip.parseLink(linkPlay, callback)
                } else if (url.contains("vgembed")) {
                    Vgembed.parseLink(linkPlay, callback)
                } else if (url.contains("embedwish")) {
                    Embedwish.parseLink(linkPlay, callback)
                } else if (url.contains("sfastwish")) {
                    SfastWish.parseLinks(linkPlay, callback)
                } else if (url.contains("fviplions")) {
                    FvipLions.parseLink(linkPlay, callback)
                } else if (url.contains("wishembed")) {
                    WishEmbed.parseLink(linkPlay, callback)
                } else if (url.contains(Regex("voe|321naturelikefurfuroid"))) {
                    Voe.parseLinks(linkPlay, callback)
                } else if (url.contains(Regex("slwatch|streamlare|sltube|slmaxed"))) {
                    Streamlare.parseLinks(linkPlay, callback)
                } else if (url.contains(Regex("moonplayer|filemoon"))) {
                    Moonplayer.parseLinks(
                        url,
                        linkPlay.label,
                        linkPlay.isDub,
                        callback
                    )
                } else if (url.contains(Regex("playhide"))) {
                    Playhide.loadLinks(
                        url,
                        linkPlay.label,
                        linkPlay.isDub,
                        callback
                    )
                } else if (url.contains(Regex("movhide|louishide|streamwish"))) {
                    Movhide.parseLink(linkPlay, callback)
                } else if (url.contains(Regex("moonmov|filemoon"))) {
                    Moonmov.parseLink(
                        linkPlay,
                        callback
                    )
                } else if (url.contains("my.mail.ru")) {
                    Mainru.parseLinks(
                        url,
                        linkPlay.label,
                        linkPlay.referer,
                        callback
                    )
                }

                // Recorded even when no branch matched, so the same URL is skipped on later calls
                // until clearLoadedUrls runs.
                loadedUrls.add(url)
            }
        }

    }

}
