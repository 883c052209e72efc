/*
 * Restores removed[index], which must be in range, then reloads the library and profiles.
 */
package br.com.bravitro.ui

import br.com.bravitro.data.Profile

internal suspend fun MainActivity.restoreProfileRefresh(removed: List<Profile>, index: Int) {
    repository.restoreProfile(removed[index].id)
    refreshLibrary()
    renderProfiles()
}
