/*
 * Builds the settings tab from fragment_settings. Every switch starts from the value its reader
 * uses and writes back on each toggle, so there is no separate save step. The download provider
 * row shows the provider's toString and opens DownloadManager's chooser. The player switches write
 * into Preferences.prefs under ScreenOrientationHelper's keys, while orientation goes through
 * ScreenOrientationHelper.setOrientation.
 */
package xyz.pridatra.esp.anime.view.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import unnamed.Preferences
import unnamed.ScreenOrientationHelper
import xyz.pridatra.esp.anime.R
import xyz.pridatra.esp.anime.downloadmanager.DownloadManager
import xyz.pridatra.esp.anime.utils.ScreenOrientationPlayer

/**
 * The settings tab: the download provider, parallel loading of sources (where available) and the
 * player's gestures, quality and orientation, each stored where its reader looks.
 */
class SettingsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val context = requireContext()
        val provider = view.findViewById<TextView>(R.id.settings_download_provider_value)
        provider.text = Preferences.downloadProvider.toString()
        view.findViewById<View>(R.id.settings_download_provider).setOnClickListener {
            // The label is read again from Preferences in the callback, so it shows whatever the
            // chooser stored.
            DownloadManager.showDialogChooseDownloadProvider(context) {
                provider.text = Preferences.downloadProvider.toString()
            }
        }

        val parallel = bind(view, R.id.settings_parallel_sources, Preferences.isParallelSourcesEnabled()) {
            Preferences.setParallelSourcesEnabled(it)
        }
        // The switch is hidden with GONE rather than unbound, so the stored value stays as it was
        // unless it is toggled while visible.
        parallel.visibility = if (Preferences.isParallelSourcesAvailable()) View.VISIBLE else View.GONE

        bind(view, R.id.settings_volume_swipe, ScreenOrientationHelper.isVolumeSwipeEnabled(context)) {
            Preferences.prefs.edit().putBoolean(ScreenOrientationHelper.KEY_VOLUME_SWIPE, it).apply()
        }
        bind(view, R.id.settings_brightness_swipe, ScreenOrientationHelper.isBrightnessSwipeEnabled(context)) {
            Preferences.prefs.edit().putBoolean(ScreenOrientationHelper.KEY_BRIGHTNESS_SWIPE, it).apply()
        }
        bind(view, R.id.settings_hd_quality, ScreenOrientationHelper.isHdQualityPreferred(context)) {
            Preferences.prefs.edit().putBoolean(ScreenOrientationHelper.KEY_HD_QUALITY, it).apply()
        }
        // The switch is on only for LANDSCAPE, so any other stored orientation shows as off.
        // Turning the switch off stores PORTRAIT.
        val landscape = ScreenOrientationHelper.getOrientation(context) == ScreenOrientationPlayer.LANDSCAPE
        bind(view, R.id.settings_landscape, landscape) {
            ScreenOrientationHelper.setOrientation(
                context, if (it) ScreenOrientationPlayer.LANDSCAPE else ScreenOrientationPlayer.PORTRAIT
            )
        }
    }

    /**
     * isChecked is set before the listener is attached, so setting the starting value does not
     * write it back to storage.
     */
    private fun bind(view: View, id: Int, checked: Boolean, onChange: (Boolean) -> Unit): CompoundButton =
        view.findViewById<CompoundButton>(id).apply {
            isChecked = checked
            setOnCheckedChangeListener { _, isChecked -> onChange(isChecked) }
        }
}
