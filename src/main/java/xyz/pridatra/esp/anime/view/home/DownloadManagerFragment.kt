/*
 * Shows every file under the download folder as a sorted list of paths relative to that folder.
 * onViewCreated reads the folder at once if the required permissions are already held. Otherwise
 * PermissionRequester asks for them, and onRequestPermissionsResult loads the list after a grant.
 */
package xyz.pridatra.esp.anime.view.home

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import permissions.dispatcher.PermissionUtils
import unnamed.BaseFragment
import unnamed.PermissionRequester
import unnamed.Permissions
import unnamed.StorageUtils
import xyz.pridatra.esp.anime.R
import java.io.File

/**
 * Lists the downloaded episodes ("<anime folder>/<file>") in the download folder, asking for the
 * permission to read it first.
 */
class DownloadManagerFragment : BaseFragment() {

    override fun getLayoutId(): Int = R.layout.fragment_download_manager

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The ListView shows this empty view while it has no adapter or an empty one, including
        // while the permission request is pending.
        view.findViewById<ListView>(R.id.downloadsView).emptyView = view.findViewById(R.id.emptyView)
        if (PermissionUtils.hasSelfPermissions(requireContext(), *Permissions.required())) {
            showDownloads()
        } else {
            PermissionRequester(this).proceed()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The list loads only for request code 0 with every result granted; a denial leaves the
        // empty view showing.
        if (requestCode == 0 && PermissionUtils.verifyPermissions(*grantResults)) {
            showDownloads()
        }
    }

    private fun showDownloads() {
        val folder = File(StorageUtils.getDownloadPath(requireContext()))
        // walk() goes down into subfolders, so a nested file shows as folder/file. Sorting the
        // relative paths keeps each folder's files together.
        val files = folder.walk().filter { it.isFile }.map { it.relativeTo(folder).path }.sorted().toList()
        requireView().findViewById<ListView>(R.id.downloadsView).adapter =
            ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, files)
    }
}
