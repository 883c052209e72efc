/*
 * Loads demo content, reloads the library and resets navigation, row state, tab, group, paging and
 * focus before redrawing the catalog.
 */
package br.com.bravitro.ui

internal data class LoadDemoAction(private val activity: MainActivity) : suspend () -> Unit {
    override suspend fun invoke() {
        activity.repository.loadDemo(); activity.refreshLibrary(); activity.navigation.clear(); activity.rowStates.clear()
        activity.selectedTab = "Início"; activity.selectedGroup = ""; activity.pageOffset = 0; activity.focusItem = ""; activity.renderCatalog()
    }
}
