/*
 * Imports a file by URI through the repository under a transfer control. It then resets the
 * library view to the "Início" tab and reports how many items were imported.
 */
package br.com.bravitro.ui

import android.net.Uri

import br.com.bravitro.data.TransferControl

internal data class ImportFileAction(private val activity: MainActivity, private val uri: Uri) : suspend (TransferControl) -> Unit {
    override suspend fun invoke(control: TransferControl) {
        val imported = activity.repository.importFile(uri, control)
        activity.refreshLibrary(); activity.selectedTab = "Início"; activity.selectedGroup = ""; activity.pageOffset = 0
        activity.navigation.clear(); activity.rowStates.clear(); activity.focusItem = ""; activity.renderCatalog()
        activity.toast("$imported itens importados")
    }
}
