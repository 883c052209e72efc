/*
 * Passes a profile's subtitle preference snapshot straight to the repository in one suspending
 * call.
 */
package br.com.bravitro.player

import br.com.bravitro.data.AppRepository
import br.com.bravitro.data.SubtitlePrefs

/**
 * Saves the whole SubtitlePrefs snapshot for the profile, not a single changed field.
 */
internal suspend fun updateStyle(
    repo: AppRepository,
    profile: String,
    snapshot: SubtitlePrefs
) {
    repo.saveSubtitlePrefs(profile, snapshot)
}
