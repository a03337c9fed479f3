/*
 * Loader for the RZANIME source whose search, episode loading and resolving all delegate unchanged
 * to DooplaySiteLoader, so only the reported source differs from the base.
 */
package unnamed

import xyz.pridatra.esp.anime.api.AnimeSource
import xyz.pridatra.esp.anime.api.Loader
import xyz.pridatra.esp.anime.model.Anime
import xyz.pridatra.esp.anime.model.Episode

class RzAnimeLoader : DooplaySiteLoader() {
    override val animeSource: AnimeSource
        get() = AnimeSource.RZANIME

    override fun searchAnimes(keyword: String): List<Anime> {
        return super.searchAnimes(keyword)
    }

    override fun loadEpisodes(anime: Anime, episodeTitle: String): List<Episode> {
        return super.loadEpisodes(anime, episodeTitle)
    }

    override fun resolveAnime(anime: Anime): Anime {
        return super.resolveAnime(anime)
    }

}
