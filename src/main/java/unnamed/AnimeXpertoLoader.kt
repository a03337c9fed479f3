/*
 * A DooplaySiteLoader subclass that supplies only its AnimeSource; all fetching and parsing are
 * inherited from the base loader.
 */
package unnamed

import xyz.pridatra.esp.anime.api.AnimeSource

/**
 * AnimeXperto, a WordPress DooPlay site like AnimeOnline; it has no built-in URL, so it works once one is configured.
 */
class AnimeXpertoLoader : DooplaySiteLoader() {
    override val animeSource: AnimeSource
        get() = AnimeSource.ANIMEXPERTO
}
