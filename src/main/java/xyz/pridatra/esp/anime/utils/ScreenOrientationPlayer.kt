/*
 * The player chooses between these two orientations; the constants carry nothing else.
 */
package xyz.pridatra.esp.anime.utils

/**
 * Orientation the player is shown in.
 */
enum class ScreenOrientationPlayer {
    LANDSCAPE,
    PORTRAIT,
}
