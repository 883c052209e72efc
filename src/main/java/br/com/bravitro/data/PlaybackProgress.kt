/*
 * Saved position and duration for one item, with its update time.
 */
package br.com.bravitro.data

data class PlaybackProgress(
    val itemId: String,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAt: Long
)
