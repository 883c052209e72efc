/*
 * Saves a profile's viewer-preferences snapshot through the repository, suspending until the
 * update returns.
 */
package br.com.bravitro.player

import br.com.bravitro.data.AppRepository
import br.com.bravitro.data.ViewerPreferences

internal suspend fun persistTrackPreference(repo: AppRepository, profile: String, snapshot: ViewerPreferences) {
    repo.updateViewerPreferences(profile, snapshot)
}
