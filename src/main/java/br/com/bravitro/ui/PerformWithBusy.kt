package br.com.bravitro.ui

import br.com.bravitro.data.CatalogImportFeedback
import java.util.concurrent.CancellationException

internal suspend fun MainActivity.performWithBusy(action: suspend () -> Unit) {
    try {
        action()
    } catch (_: CancellationException) {
        // Cancelamento não é mostrado como erro.
    } catch (error: Exception) {
        showError(CatalogImportFeedback.messageFor(error))
    } finally {
        busy?.dismiss()
        busy = null
    }
}
