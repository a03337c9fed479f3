/*
 * Callback interface; visible becomes false once the toolbar has scrolled fully out of view.
 */
package unnamed

/**
 * A tab fragment that wants to hear whether MainActivity's toolbar is still at least partly shown.
 */
interface ToolbarScrollable {
    fun onToolbarVisibilityChanged(visible: Boolean)
}
