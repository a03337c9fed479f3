/*
 * Supplies BaseListFragment with the movie list URL; listUrl sits in the companion so other code
 * can build it without a fragment.
 */
package unnamed

/**
 * The feed tab: the top anime movies, the list PushNewMovieJob watches for new entries.
 */
class MovieListFragment : BaseListFragment() {
    override fun getListUrl(): String = listUrl()

    companion object {
        fun listUrl(): String = AnimeListApi.Service.baseUrl() + "/topanime.php?type=movie"
    }
}
