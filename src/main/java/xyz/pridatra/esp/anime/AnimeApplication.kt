/*
 * onCreate runs before any activity, service or receiver is created, so initialisation happens
 * once per process.
 */
package xyz.pridatra.esp.anime

import android.app.Application
import unnamed.Preferences

/**
 * Gives Preferences the context before any screen or job reads it, whichever launcher starts.
 */
class AnimeApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Preferences.init(this)
    }
}
