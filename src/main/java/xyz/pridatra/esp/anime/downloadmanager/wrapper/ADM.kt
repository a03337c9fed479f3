/*
 * Hands a download to an external download app by starting its editor activity with the URL, a
 * combined title and a download path. When that app's package is absent, it offers to open the
 * app's store page instead. canDownload and onUnavailable both rely on the same install check.
 */
package xyz.pridatra.esp.anime.downloadmanager.wrapper

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.afollestad.materialdialogs.MaterialDialog
import xyz.pridatra.esp.anime.R
import unnamed.StorageUtils

class ADM(context: Context) : Downloader(context) {
    override fun startDownload(url: String, folder: String, name: String, headers: Map<String, String>?) {
        if (this.isInstalled()) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setClassName(
                "com.dv.adm",
                "com.dv.adm.AEditor"
            )
            intent.data = Uri.parse(url)
            // Folder and file name are joined with an underscore, e.g. "naruto_Ep 1_720p_s1.mp4".
            intent.putExtra("title", "${folder}_${name}") // file name
            intent.putExtra("path", StorageUtils.getDownloadPath(context))
            context.startActivity(intent)
        } else {
            this.showInstallDialog()
        }
    }

    override fun canDownload(): Boolean {
        return this.isInstalled()
    }

    override fun onUnavailable() {
        this.showInstallDialog()
    }

    /**
     * getApplicationInfo throws NameNotFoundException for a package that is not installed, and
     * that exception is how absence is detected.
     */
    private fun isInstalled(): Boolean {
        return try {
            context.packageManager.getApplicationInfo("com.dv.adm", 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Tries the market: scheme first and falls back to the web store URL when no activity handles
     * it.
     */
    private fun openMarketPage() {
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dv.adm"))
            )
        } catch (anfe: ActivityNotFoundException) {
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.dv.adm")
                )
            )
        }
    }

    private fun showInstallDialog() {
        MaterialDialog(context).show {
            title(R.string.use_adm_title)
            message(R.string.use_adm_message)
            positiveButton(R.string.install) {
                openMarketPage()
                it.dismiss()
            }
            negativeButton(R.string.cancel) {
                it.dismiss()
            }
        }
    }
}
