/*
 * Dialog action that only dismisses the MaterialDialog it is given.
 */
package xyz.pridatra.esp.anime.view.home

import com.afollestad.materialdialogs.MaterialDialog

internal object DismissDialogAction : (MaterialDialog) -> Unit {
    override fun invoke(dialog: MaterialDialog) {
        dialog.dismiss()
    }
}
