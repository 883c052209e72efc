/*
 * Bundles a generation value, optional saved progress and a watched flag.
 */
package br.com.bravitro.data

data class PlaybackSession(
    val generation: Long,
    val progress: PlaybackProgress?,
    val watched: Boolean,
)
