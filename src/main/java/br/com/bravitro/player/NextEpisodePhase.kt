/*
 * The phases of the offer. PlayerActivity hides the panel in FIRED and CANCELLED.
 */
package br.com.bravitro.player

/** Where the next-episode offer stands; NextEpisodeCountdown moves between these. */
enum class NextEpisodePhase {
    IDLE,
    SEASON_END,
    NO_NEXT,
    MANUAL,
    STOPPED,
    PAUSED,
    COUNTING,
    FIRED,
    CANCELLED,
}
