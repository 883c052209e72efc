/*
 * Applies a programme guide address entered in a dialog: the repository configures the guide from
 * that address under a transfer control, and on success the dialog is replaced by a summary of the
 * bound channels and programme count. Any failure other than cancellation keeps the dialog open
 * with an inline error, and cancellation is rethrown to the caller.
 */
package br.com.bravitro.ui

import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.TextView

import br.com.bravitro.data.TransferControl

import java.util.concurrent.CancellationException

internal data class EpgConfigureAction(private val activity: MainActivity, private val address: String, private val dialog: AlertDialog, private val feedback: TextView, private val button: Button) : suspend (TransferControl) -> Unit {
    override suspend fun invoke(control: TransferControl) {
        try {
            val configured = activity.repository.configureEpg(address, control)
            dialog.dismiss()
            AlertDialog.Builder(activity).setTitle("Programação atualizada")
                .setMessage("${activity.epgCounts(configured.boundChannels, configured.programmeCount)}.\n\nAbra um canal para consultar a programação disponível.")
                .setPositiveButton("Concluir", null).show()
        } catch (e: CancellationException) { throw e } catch (_: Exception) {
            feedback.text = "Não foi possível vincular uma programação atual aos canais. Confira o endereço e tente novamente. A programação anterior foi preservada."
            feedback.visibility = View.VISIBLE
        } finally {
            button.isEnabled = true
            // On success the dialog was already dismissed, so focus goes back to the button only
            // when the error path left the dialog open.
            if (dialog.isShowing) button.requestFocus()
        }
    }
}
