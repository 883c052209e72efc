/*
 * Fills the guide dialog from repository state by reading the saved guide address and the refresh
 * status. If the dialog is still open, it prefills an empty address field and shows either the
 * counts with a guide summary or a not-configured message. Errors other than cancellation are
 * ignored.
 */
package br.com.bravitro.ui

import android.app.AlertDialog
import android.widget.EditText
import android.widget.TextView

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

internal data class EpgSummaryAction(private val activity: MainActivity, private val dialog: AlertDialog, private val edit: EditText, private val summary: TextView) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val saved = activity.repository.epgInputUrl()
            val refresh = activity.repository.epgRefreshStatus()
            val status = refresh.guide
            // The repository calls suspend, so the dialog may have closed meanwhile, and its views
            // are then left alone.
            if (dialog.isShowing) {
                // Only prefill the saved address when the user has not typed anything yet
                if (edit.text.isNullOrEmpty() && saved != null) edit.setText(saved)
                summary.text = if (status.configured) "${activity.epgCounts(status.boundChannels, status.programmeCount)}\n${ProgrammeUiClock.guideSummary(refresh, activity.scheduleNowMs())}" else "Nenhuma programação configurada neste aparelho."
            }
        } catch (e: CancellationException) { throw e } catch (_: Exception) {}
    }
}
