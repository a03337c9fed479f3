/*
 * Queues one file with the system download service and returns at once; progress and completion
 * are left to that service's notification.
 */
package xyz.pridatra.esp.anime.downloadmanager.wrapper

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.widget.Toast
import xyz.pridatra.esp.anime.R

/**
 * Hands the download, with its headers, to the system download service, into
 * Downloads/AnimeOnline/<folder>/<name> like the mp4 path of DownloadManager.
 */
class DefaultDownloader(context: Context) : Downloader(context) {
    override fun startDownload(url: String, folder: String, name: String, headers: Map<String, String>?) {
        val req = android.app.DownloadManager.Request(Uri.parse(url))
        // Either network type may carry the download.
        req.setAllowedNetworkTypes(
            android.app.DownloadManager.Request.NETWORK_MOBILE or android.app.DownloadManager.Request.NETWORK_WIFI
        )
        req.setTitle(context.getString(R.string.app_name))
        req.setDescription("$folder/$name")
        req.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        // A null map adds no headers; otherwise every entry is sent with the request.
        headers?.forEach { (key, value) -> req.addRequestHeader(key, value) }
        // The folder and name are used as given, so a name containing "/" creates further
        // subfolders.
        req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "/AnimeOnline/$folder/$name")
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as android.app.DownloadManager
        manager.enqueue(req)
        // The toast appears as soon as the request is queued, not when the file is done.
        Toast.makeText(context, R.string.long_time_dl, Toast.LENGTH_LONG).show()
    }
}
