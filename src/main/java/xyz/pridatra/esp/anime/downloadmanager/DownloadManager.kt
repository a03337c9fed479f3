/*
 * Builds a per-title target path for an episode download and sends it one of three ways. If the
 * file already exists, the user only gets a notice. A link containing "mp4" goes to the system
 * download service. Anything else goes to the downloader from getDownloader, with optional request
 * headers. A rewarded ad is loaded when the object is built and reloaded after each showing, so
 * one can be ready for the next download. The companion object lets the user pick the downloader
 * preference and then calls back.
 */
package xyz.pridatra.esp.anime.downloadmanager

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.google.firebase.analytics.FirebaseAnalytics
import xyz.pridatra.esp.anime.R
import unnamed.Preferences
import unnamed.getDownloader
import xyz.pridatra.esp.anime.ads.XyzInterstitial
import xyz.pridatra.esp.anime.downloadmanager.wrapper.DownloadProvider
import xyz.pridatra.esp.anime.model.Anime
import xyz.pridatra.esp.anime.model.Episode
import xyz.pridatra.esp.anime.model.LinkPlay
import xyz.pridatra.esp.anime.utils.AppConfig
import java.io.File

class DownloadManager(val context: Context) {

    val logTag = "DownloadManager_T"

    /**
     * rewarded is lateinit and has no initializer, so this load at construction is what makes it
     * safe for startDownload to read rewarded.isLoaded; reading it before this ran would throw.
     */
    init {
        this@DownloadManager.initRewarded()
    }

    /**
     * Created on first access only; mkdir makes just this one level and its result is ignored, so
     * an already existing folder is fine.
     */
    private val folderDownloaded: File by lazy {
        File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "AnimeOnline"
        ).apply { this.mkdir() }
    }

    fun startDownload(linkPlay: LinkPlay, anime: Anime, episode: Episode, activity: Activity) {
        Log.d(logTag, "download: linkPlay $linkPlay")
        val externalStorageState = Environment.getExternalStorageState()
        if (externalStorageState == Environment.MEDIA_MOUNTED) {
            // Strips colons, exclamation marks, underscores and apostrophes, turns hyphens and
            // question marks into spaces, then lowercases; e.g. "Re:Zero - Part 2!" becomes
            // "rezero   part 2", with the inner run of spaces kept.
            var folderName = anime.title
                .replace(":", "")
                .replace("-", " ")
                .replace("!", "")
                .replace("_", "")
                .replace("?", " ")
                .replace("'", "")
                .replace("'", "")
                .lowercase()
            // Only the ends are trimmed, e.g. a space left where a trailing "?" was replaced.
            folderName = folderName.trim()
            Log.d(logTag, "download: folderName $folderName")
            val fileDownload = File(folderDownloaded, folderName)
            val downloader = context.getDownloader()
            // The same "title_quality_label.mp4" name is used for this existence check, the system
            // download path and the downloader call, so a change to one must be made in all three.
            val fileChoice =
                File(
                    fileDownload,
                    "${episode.title}_${linkPlay.quality}_${linkPlay.label}.mp4"
                )
            Log.d(logTag, "download: fileDownload ${fileChoice.absolutePath}")
            // An existing file only produces a dialog; nothing is downloaded or logged.
            if (fileChoice.exists()) {
                MaterialDialog(context).show {
                    message(R.string.mess_al_d)
                    positiveButton(R.string.ok)
                }
            } else if (linkPlay.link.contains("mp4")) {
                // The path is relative to the public Downloads directory, which puts it at the
                // same place as fileChoice.
                this.useDownloadManager(
                    linkPlay = linkPlay,
                    activity = activity,
                    nameFile =
                    "/AnimeOnline/$folderName/${episode.title}_${linkPlay.quality}_${linkPlay.label}.mp4"
                )
            } else {
                Log.d(logTag, "download: downloadProvider ${downloader.canDownload()}")
                // When the downloader reports it cannot run, onUnavailable lets it tell the user
                // why, e.g. an install prompt.
                if (downloader.canDownload()) {
                    // The ad is shown only when it is loaded and every config and preference gate
                    // passes. The download below goes ahead either way, and initRewarded swaps in
                    // a fresh instance so the next ad starts loading.
                    if (rewarded.isLoaded && AppConfig.isRewardedDownloadEnabled() && !Preferences.isPremium() && Preferences.isAdsAllowed() && Preferences.isRewardedAllowed()) {
                        rewarded.show()
                        this.initRewarded()
                    }
                    // Only non-empty values become headers.
                    val headers = hashMapOf<String, String>()
                    if (linkPlay.referer.isNotEmpty()) headers["Referer"] = linkPlay.referer
                    if (linkPlay.origin.isNotEmpty()) headers["Origin"] = linkPlay.origin
                    if (linkPlay.range.isNotEmpty()) headers["Range"] = linkPlay.range
                    downloader.download(
                        linkPlay.link,
                        folderName,
                        "${episode.title}_${linkPlay.quality}_${linkPlay.label}.mp4",
                        headers
                    )
                    // Logged as soon as download() returns, which happens before any mobile-data
                    // confirmation dialog is answered.
                    this.logDownloadEvent()
                } else {
                    downloader.onUnavailable()
                }
            }
        } else {
            // Storage is not mounted, so only a toast is shown.
            Toast.makeText(context, R.string.permission, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Logs a "Download" analytics event with no parameters.
     */
    fun logDownloadEvent() {
        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)
        val bundle = Bundle.EMPTY
        mFirebaseAnalytics.logEvent("Download", bundle)
    }

    private fun useDownloadManager(linkPlay: LinkPlay, nameFile: String, activity: Activity) {
        Log.d(logTag, "useDownloadManager: nameFile $nameFile")
        var req = android.app.DownloadManager.Request(Uri.parse(linkPlay.link))
        req.setAllowedNetworkTypes(android.app.DownloadManager.Request.NETWORK_MOBILE)
        // Allows the transfer over both mobile and Wi-Fi.
        req.setAllowedNetworkTypes(
            android.app.DownloadManager.Request.NETWORK_MOBILE or android.app.DownloadManager.Request.NETWORK_WIFI
        )
        req.setTitle(activity.resources.getString(R.string.app_name))
        // Drops the "/AnimeOnline/" prefix so the notification shows "folder/file.mp4".
        req.setDescription(nameFile.replace("/AnimeOnline/", ""))
        req.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        req.addRequestHeader("referer", linkPlay.referer)
        req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nameFile)
        val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as android.app.DownloadManager
        // This is the same destination that startDownload already checked; the request is queued
        // only when the file is absent.
        val file =
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), nameFile)
        if (!file.exists()) {
            manager.enqueue(req)
            Toast.makeText(activity, R.string.long_time_dl, Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(activity, R.string.mess_al_d, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Replaced by every initRewarded call; startDownload reads it to decide whether to show an ad.
     */
    lateinit var rewarded: XyzInterstitial

    fun initRewarded() {
        this.rewarded = XyzInterstitial(context)
        this.rewarded.adUnitId = AppConfig.getRewardedAdUnitId()
        this.rewarded.load()
    }

    companion object {
        /**
         * The items are the enum labels in declaration order, so the picked index maps straight
         * back to list[index]. Since waitForPositiveButton is false, tapping an item saves the
         * preference and fires the callback at once.
         */
        fun showDialogChooseDownloadProvider(context: Context, onChangeDownloader: () -> Unit) {
            val currentDownloadProvider = Preferences.downloadProvider
            val list = DownloadProvider.values()
            val downloaders = mutableListOf<String>()
            val currentSelection = list.indexOf(currentDownloadProvider)
            list.forEach {
                downloaders.add(it.toString())
            }
            MaterialDialog(context).show {
                title(R.string.dl_with)
                listItemsSingleChoice(
                    items = downloaders,
                    initialSelection = currentSelection,
                    waitForPositiveButton = false
                ) { _, index, _ ->
                    Preferences.downloadProvider = list[index]
                    onChangeDownloader()
                }
            }
        }
    }
}
