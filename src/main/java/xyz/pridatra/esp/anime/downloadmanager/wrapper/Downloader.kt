/*
 * Base for the download backends. download is the public entry point: on mobile data it first asks
 * for confirmation, then calls the subclass startDownload. By default canDownload returns true and
 * onUnavailable does nothing.
 */
package xyz.pridatra.esp.anime.downloadmanager.wrapper

import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog
import xyz.pridatra.esp.anime.R
import unnamed.DeviceUtils

abstract class Downloader(val context: Context) {
    fun download(url: String, folder: String, name: String, headers: Map<String, String>?) {
        // onMobileData is a getter, so network state is checked again on every call.
        if (onMobileData) {
            notifyUseMobileData {
                startDownload(url, folder, name, headers)
                it.dismiss()
            }
        } else {
            startDownload(url, folder, name, headers)
        }
    }

    protected abstract fun startDownload(
        url: String,
        folder: String,
        name: String,
        headers: Map<String, String>?
    )

    open fun canDownload(): Boolean {
        return true
    }

    open fun onUnavailable() {}

    private val onMobileData get() = DeviceUtils.isOnMobileData(context)

    private fun notifyUseMobileData(clickDownload: (MaterialDialog) -> Unit) {
        MaterialDialog(context).show {
            title(R.string.mobile_data)
            message(R.string.use_data_message)
            // The dialog is passed to the callback so it can start the download and then dismiss;
            // cancel only dismisses, so nothing is downloaded.
            positiveButton(R.string.download) {
                clickDownload(it)
            }
            negativeButton(R.string.cancel) {
                it.dismiss()
            }
        }
    }
}
