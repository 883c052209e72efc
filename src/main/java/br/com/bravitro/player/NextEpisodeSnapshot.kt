/*
 * Immutable state of the next-episode session: phase, playback key, next item, remaining
 * milliseconds and season-ended flag.
 */
package br.com.bravitro.player

/** Estado da sessao de proximo episodio. */
data class NextEpisodeSnapshot(
    val phase: NextEpisodePhase = NextEpisodePhase.IDLE,
    val key: NextEpisodePlaybackKey? = null,
    val nextItemId: String? = null,
    val remainingMs: Long = 0L,
    val seasonEnded: Boolean = false,
) {
    /**
     * Rounds up to whole seconds: 1001 ms gives 2, 1000 gives 1, 0 gives 0.
     */
    val remainingSeconds: Int get() = ((remainingMs + 999L) / 1000L).toInt()
}
