/*
 * A single callback that adapters showing stored data implement so they can be told to reload.
 */
package xyz.pridatra.esp.anime.view.adapter

/**
 * An adapter that re-reads the stored data it shows when told it changed.
 */
interface OnDataChanged {
    fun onDataChanged()
}
