package unnamed

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's stored settings. BaseActivity calls init before any screen reads them.
 */
object Preferences {
    lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
    }

    fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    fun getString(key: String): String = prefs.getString(key, "")!!
}
