/*
 * List fragment loading the top TV anime page; onDestroyView only delegates to super.
 */
package unnamed

class TopAnimeFragment : BaseListFragment() {
    override fun getListUrl(): String {
        return AnimeListApi.Service.baseUrl() + "/topanime.php?type=tv"
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
