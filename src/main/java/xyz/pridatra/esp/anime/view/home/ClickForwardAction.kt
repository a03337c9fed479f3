/*
 * Wraps a lambda as a MaterialDialog action that passes each dialog straight to it.
 */
package xyz.pridatra.esp.anime.view.home

import com.afollestad.materialdialogs.MaterialDialog

private class ClickForwardAction(private val click: (MaterialDialog) -> Unit) : (MaterialDialog) -> Unit {
    override fun invoke(dialog: MaterialDialog) {
        click(dialog)
    }
}
