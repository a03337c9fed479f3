/*
 * The constants carry no data, so a receiver learns only which of the two events happened.
 */
package xyz.pridatra.esp.anime.bus

/**
 * Events posted on the app's EventBus: the player changed the episode being played, or saved the
 * watch progress of an episode.
 */
enum class BusEvent {
    CHANGED_CURRENT_EPISODE,
    UPDATE_PROGRESS_PLAY_EPISODES,
}
