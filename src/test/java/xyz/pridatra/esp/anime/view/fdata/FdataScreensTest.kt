/*
 * Exercises the fdata screens, which run on data from AnimeListProvider and AnimeStrings with no
 * network: the two main lists, the detail screen, favourites and the wallpaper picker. The detail
 * screen takes its anime either from DetailFAnimeActivity.storeAnime or from the launching
 * intent's extra. Favourite changes made on a detail screen are read back by building a fresh
 * FavoriteActivity.
 */
package xyz.pridatra.esp.anime.view.fdata

import android.app.WallpaperManager
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import unnamed.AnimeListProvider
import unnamed.AnimeStrings
import xyz.pridatra.esp.anime.R
import xyz.pridatra.esp.anime.view.fdata.activity.DetailFAnimeActivity
import xyz.pridatra.esp.anime.view.fdata.activity.FavoriteActivity
import xyz.pridatra.esp.anime.view.fdata.activity.MainActivityF
import xyz.pridatra.esp.anime.view.fdata.activity.WallpaperActivity

/**
 * NATIVE graphics mode gives bitmaps real pixels, so the poster and the wallpaper can be compared
 * pixel by pixel.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FdataScreensTest {

    @Test
    fun mainShowsTwentyFourAnimeAndATapOpensItsDetail() {
        val main = Robolectric.buildActivity(MainActivityF::class.java).setup().get()
        val top = main.findViewById<RecyclerView>(R.id.list_top)
        val bottom = main.findViewById<RecyclerView>(R.id.list_bottom)
        // The 24 anime are split over the two lists; only their sum is fixed here.
        assertEquals(24, top.adapter!!.itemCount + bottom.adapter!!.itemCount)
        // The first bottom item opens the anime whose title and summary are anime18Title and
        // anime18Summary.
        firstItem(bottom).performClick()

        val intent = shadowOf(main).nextStartedActivity
        val detail = Robolectric.buildActivity(DetailFAnimeActivity::class.java, intent).setup().get()
        assertEquals(AnimeStrings.anime18Title, detail.findViewById<TextView>(R.id.title).text.toString())
        assertEquals(AnimeStrings.anime18Summary, detail.findViewById<TextView>(R.id.des).text.toString())

        // Recreated in a new process, the stored anime is gone and the intent's extra remains.
        DetailFAnimeActivity.storeAnime(null)
        // The same intent is built again with the stored anime cleared, so the title can come only
        // from the intent's extra.
        val recreated = Robolectric.buildActivity(DetailFAnimeActivity::class.java, intent).setup().get()
        assertEquals(AnimeStrings.anime18Title, recreated.findViewById<TextView>(R.id.title).text.toString())
    }

    /** The first item of list, once laid out. */
    private fun firstItem(list: RecyclerView): View {
        // Laying out at 1000 by 1000 creates the item views; before it, position 0 has no view
        // holder.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        return list.findViewHolderForAdapterPosition(0)!!.itemView
    }

    /**
     * Builds a new FavoriteActivity and returns its item count with the empty view's visibility,
     * as read at creation.
     */
    private fun favorites(): Pair<Int, Int> {
        val activity = Robolectric.buildActivity(FavoriteActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.list)
        return list.adapter!!.itemCount to activity.findViewById<View>(R.id.empty).visibility
    }

    @Test
    fun favouriteToggleShowsInFavoritesAndBack() {
        val anime = AnimeListProvider.getAnimeSetB()[0]
        // Stored so a detail screen built without an intent shows this anime.
        DetailFAnimeActivity.storeAnime(anime)
        val detail = Robolectric.buildActivity(DetailFAnimeActivity::class.java).setup().get()
        // Before any toggle there are no favourites and the empty view shows.
        assertEquals(0 to View.VISIBLE, favorites())

        detail.findViewById<View>(R.id.favorite).performClick()
        val favorite = Robolectric.buildActivity(FavoriteActivity::class.java).setup().get()
        val list = favorite.findViewById<RecyclerView>(R.id.list)
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals(View.GONE, favorite.findViewById<View>(R.id.empty).visibility)
        firstItem(list).performClick()
        val started = shadowOf(favorite).nextStartedActivity
        assertEquals(DetailFAnimeActivity::class.java.name, started.component!!.className)

        // A second tap removes the favourite, so a fresh favourites screen is back to no items and
        // a visible empty view.
        detail.findViewById<View>(R.id.favorite).performClick()
        assertEquals(0 to View.VISIBLE, favorites())
    }

    @Test
    fun tappedPosterBecomesTheWallpaper() {
        val activity = Robolectric.buildActivity(WallpaperActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.list)
        val cell = firstItem(list)
        // The poster's bitmap is read before the tap, for the later comparison.
        val poster = ((cell as ImageView).drawable as BitmapDrawable).bitmap
        cell.performClick()

        val manager = shadowOf(WallpaperManager.getInstance(activity))
        // The wallpaper is set off the main thread, so this polls for up to 10 seconds until a
        // system wallpaper bitmap exists.
        val end = System.currentTimeMillis() + 10_000
        while (manager.getBitmap(WallpaperManager.FLAG_SYSTEM) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val wallpaper = manager.getBitmap(WallpaperManager.FLAG_SYSTEM)
        assertNotNull(wallpaper)
        // Matching top-left pixels show that the wallpaper is the tapped poster.
        assertEquals(poster.getPixel(0, 0), wallpaper!!.getPixel(0, 0))
    }
}
