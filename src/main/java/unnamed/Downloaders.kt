/*
 * Builds a fresh Downloader for this Context from the stored download provider on each call.
 */
package unnamed

import android.content.Context
import xyz.pridatra.esp.anime.downloadmanager.wrapper.ADM
import xyz.pridatra.esp.anime.downloadmanager.wrapper.DefaultDownloader
import xyz.pridatra.esp.anime.downloadmanager.wrapper.DownloadProvider
import xyz.pridatra.esp.anime.downloadmanager.wrapper.Downloader

/**
 * The downloader chosen in the settings (DownloadManager.showDialogChooseDownloadProvider).
 */
fun Context.getDownloader(): Downloader = when (Preferences.downloadProvider) {
    // The when must cover every DownloadProvider value, so a new value needs its own branch here.
    DownloadProvider.DEFAULT -> DefaultDownloader(this)
    DownloadProvider.ADM -> ADM(this)
}
