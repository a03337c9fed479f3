/*
 * Lists the selectable download backends; toString gives the labels shown in the chooser dialog.
 */
package xyz.pridatra.esp.anime.downloadmanager.wrapper

enum class DownloadProvider {
    DEFAULT {
        override fun toString(): String {
            return "Default Downloader"
        }
    },
    ADM {
        override fun toString(): String {
            return "Advanced Download Manager (ADM)"
        }
    }
}
