/*
 * Runs a transfer action, reports cancellation or failure, and always releases the control and its
 * progress dialog.
 */
package br.com.bravitro.ui

import android.app.AlertDialog
import br.com.bravitro.data.CatalogImportFeedback
import br.com.bravitro.data.TransferControl
import java.util.concurrent.CancellationException

internal suspend fun MainActivity.runTransfer(
    action: suspend (TransferControl) -> Unit,
    control: TransferControl,
    dialog: AlertDialog
) {
    try {
        action(control)
    } catch (e: CancellationException) {
        if (!isDestroyed) toast("Operação cancelada. Os dados anteriores foram preservados.")
    } catch (error: Exception) {
        showError(CatalogImportFeedback.messageFor(error))
    } finally {
        control.close()
        // Clears the shared slots only if they still hold this run's objects, so a newer transfer
        // or dialog is left untouched.
        if (activeTransfer === control) activeTransfer = null
        dialog.dismiss()
        if (busy === dialog) busy = null
    }
}
