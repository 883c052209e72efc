package br.com.bravitro.ui

import br.com.bravitro.data.CatalogImportFeedback
import java.util.concurrent.CancellationException

internal suspend fun MainActivity.performWithBusy(action: suspend () -> Unit) {
    try {
        action()
    } catch (cancelled: CancellationException) {
        // Cancelamento não é mostrado como erro, mas continua a cancelar quem chamou.
        throw cancelled
    } catch (error: Exception) {
        showError(CatalogImportFeedback.messageFor(error))
    } finally {
        busy?.dismiss()
        busy = null
    }
}
