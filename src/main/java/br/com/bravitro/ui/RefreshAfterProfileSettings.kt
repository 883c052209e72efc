/*
 * Reloads the library, then redraws the profiles screen, or the catalog when a profile is active
 * and that screen is not shown.
 */
package br.com.bravitro.ui

internal suspend fun MainActivity.refreshAfterProfileSettings() {
    refreshLibrary()
    if (profilesScreen || library?.activeProfileId == null) renderProfiles() else {
        captureNavigation()
        renderCatalog()
    }
}
