/*
 * Imports a catalog from a URL through the repository, then resets the main screen's navigation,
 * row states, tab, group, paging and focus, re-renders the catalog and closes the dialog. Any
 * failure except cancellation is shown as a message in the feedback view. The import button is
 * re-enabled on every outcome.
 */
package br.com.bravitro.ui

import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.TextView
import br.com.bravitro.data.CatalogImportFeedback
import br.com.bravitro.data.TransferControl
import java.util.concurrent.CancellationException

internal suspend fun MainActivity.importUrl(
    control: TransferControl,
    url: String,
    dialog: AlertDialog,
    feedback: TextView,
    importButton: Button,
) {
    var failed = false
    try {
        val imported = repository.importUrl(url, control)
        refreshLibrary()
        navigation.clear()
        rowStates.clear()
        selectedTab = "Início"
        selectedGroup = ""
        pageOffset = 0
        focusItem = ""
        renderCatalog()
        dialog.dismiss()
        toast("$imported itens importados")
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of showing an import error.
        throw error
    } catch (error: Exception) {
        failed = true
        feedback.text = CatalogImportFeedback.messageFor(error)
        feedback.visibility = View.VISIBLE
    } finally {
        importButton.isEnabled = true
        // Após uma falha, o foco volta ao botão para permitir nova tentativa.
        if (failed) importButton.requestFocus()
    }
}
