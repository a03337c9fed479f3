/*
 * The single test builds the chosen activity through its full lifecycle with native graphics, and
 * runs the main looper's pending work. It then prints the visible texts and renders the decor view
 * into a PNG. A blank start.activity property counts as unset.
 */
package xyz.pridatra.esp.anime

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.FileOutputStream

/**
 * The start: runs the launcher activity, MainActivity, (or the one named by -Dstart.activity) under Robolectric,
 * prints the texts on screen and writes target/screen.png. Left out of the plain test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val name = System.getProperty("start.activity")?.takeIf { it.isNotBlank() }
            ?: "xyz.pridatra.esp.anime.view.home.MainActivity"
        // Class.forName throws for an unknown name, and asSubclass throws ClassCastException if
        // the class is not an Activity.
        val activityClass = Class.forName(name).asSubclass(Activity::class.java)
        // The home tabs list from the stored MyAnimeList address; pointed where nothing listens, the start
        // reaches no outside host.
        unnamed.Preferences.putString("myanimelist", "http://127.0.0.1:9")
        val intent = Intent(context, activityClass)
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        // Runs the work posted during setup before the screen is read.
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        println("START: ${activityClass.name} is showing; texts on screen:")
        printTexts(root)
        // A view with no size gets a 1 by 1 bitmap, because createBitmap rejects zero dimensions.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The relative path resolves against the working directory. The target folder must already
        // exist, or FileOutputStream throws.
        FileOutputStream("target/screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("START: wrote target/screen.png (${root.width}x${root.height})")
    }

    private fun printTexts(view: View) {
        // An invisible or gone view is skipped together with all of its children.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
