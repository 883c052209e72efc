/*
 * Forwards a profile's playback progress for one stream item to the repository in a single
 * suspending call.
 */
package br.com.bravitro.player

import br.com.bravitro.data.AppRepository
import br.com.bravitro.data.StreamItem

/**
 * Copies the id and kind from selected, so callers pass only the playback figures and the
 * generation and sequence values.
 */
internal suspend fun saveProgress(
    repo: AppRepository,
    profile: String,
    selected: StreamItem,
    position: Long,
    duration: Long,
    generation: Long,
    sequence: Long,
    ended: Boolean
) {
    // The repository takes kind between duration and generation, not next to the id.
    repo.saveProgress(profile, selected.id, position, duration, selected.kind, generation, sequence, ended)
}
