/*
 * Extension properties give any Activity typed access to the views of the main layout. Each read
 * calls findViewById again, so nothing is cached, and the views must belong to the activity's
 * current content.
 */
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.appbar.AppBarLayout
import com.roughike.bottombar.BottomBar
import xyz.pridatra.esp.anime.R

/**
 * The views of R.layout.activity_main that MainActivity reaches by their ids. There is no `user`:
 * Context.getUser() (API 34) would hide it, so MainActivity finds that view by id.
 */
val Activity.bottomBar: BottomBar get() = findViewById(R.id.bottomBar)
val Activity.iconUser: ImageView get() = findViewById(R.id.iconUser)
val Activity.titleTab: TextView get() = findViewById(R.id.titleTab)
val Activity.appBarLayout: AppBarLayout get() = findViewById(R.id.appBarLayout)
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
/**
 * search is typed only as View, so callers need a cast to use any widget-specific member.
 */
val Activity.search: View get() = findViewById(R.id.search)
