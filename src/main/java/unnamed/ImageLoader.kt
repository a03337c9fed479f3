/*
 * Keeps the Glide chain in one place; with the ImageView as target, a new load into the same view
 * replaces the earlier request.
 */
package unnamed

import android.widget.ImageView
import com.bumptech.glide.Glide

object ImageLoader {

    /**
     * Loads url into view with Glide, showing placeholderRes while loading and errorRes if the
     * load fails.
     */
    fun loadImage(view: ImageView, url: String, placeholderRes: Int, errorRes: Int) {
        Glide.with(view).load(url).placeholder(placeholderRes).error(errorRes).into(view)
    }
}
