package br.com.bravitro.ui

internal data class CreateProfileAction(private val activity: MainActivity, private val name: String, private val selectedAvatar: () -> String?) : suspend () -> Unit {
    override suspend fun invoke() {
        // The avatar is read through selectedAvatar only when this runs, so a selection made after
        // construction is used.
        activity.repository.createProfile(name, selectedAvatar())
        activity.refreshLibrary()
        activity.selectedTab = "Início"; activity.selectedGroup = ""; activity.pageOffset = 0; activity.focusItem = ""
        activity.navigation.clear(); activity.rowStates.clear(); activity.renderCatalog()
    }
}
