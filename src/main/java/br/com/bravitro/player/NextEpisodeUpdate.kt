/*
 * Pairs a next-episode snapshot with an optional item id to launch.
 */
package br.com.bravitro.player

data class NextEpisodeUpdate(
    val snapshot: NextEpisodeSnapshot,
    val launchItemId: String? = null,
)
