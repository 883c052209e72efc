/*
 * Drives the account and sync screen from one flow: onCreate builds an AccountController over the
 * shared SyncCoordinator and collects its screen state, and render draws each emitted state into a
 * single column inside a ScrollView. Every button calls back into the controller, whose next state
 * redraws the column, so the activity holds no screen state of its own beyond the tag of the
 * focused view. Names are asked for in a dialog, and the catalogue list is fetched only when the
 * user asks to choose one.
 */
package br.com.bravitro.ui

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import br.com.bravitro.data.SyncStatus
import br.com.bravitro.sync.AccountController
import br.com.bravitro.sync.AccountScreen
import br.com.bravitro.sync.SyncCoordinator
import br.com.bravitro.sync.SyncHttpException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * The account screen: links this TV to an account and manages its sync. All it shows is
 * AccountController's state; the views are rebuilt on every change, so focus is kept by tag.
 */
class AccountActivity : ComponentActivity() {
    internal lateinit var controller: AccountController
    /**
     * The one column that render clears and refills; the ScrollView around it is never rebuilt.
     */
    internal lateinit var body: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        controller = AccountController(SyncCoordinator.get(this), lifecycleScope)
        body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(40), dp(20), dp(40), dp(32))
        }
        setContentView(ScrollView(this).apply { setBackgroundColor(BACKGROUND); addView(body) })
        lifecycleScope.launch { controller.screen.collect { render(it) } }
    }

    // The controller polls and ticks only while the screen can be seen.
    override fun onStart() {
        super.onStart()
        controller.start()
    }

    override fun onStop() {
        controller.stop()
        super.onStop()
    }

    private fun render(state: AccountScreen) {
        // The tag must be read before removeAllViews, since the focused view is detached
        // afterward.
        val focused = body.findFocus()?.tag
        body.removeAllViews()
        val status = state.status
        // Voltar is always the first focusable child, which is why the focus fallback at the end
        // skips index 0.
        body.addView(tvButton("Voltar") { finish() }.apply { styleAsBackButton() }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        text("Conta e sincronização", 26f, bold = true)
        // When the server is not active, the fixed NOT_ACTIVE text replaces the status message.
        text(if (state.serverActive) status.message else AccountController.NOT_ACTIVE, color = ACCENT)
        // Actions asked while one runs are dropped by the controller, so the wait is shown.
        if (state.working) text("Aguarde…", color = MUTED)
        if (state.feedback.isNotEmpty()) text(state.feedback, color = MUTED)
        val pairing = state.pairing
        // Branches are tried in order: an open pairing wins over everything, then linking, then
        // profile confirmation, then catalogue choice, so only a fully set-up TV gets Sincronizar
        // agora.
        when {
            pairing != null -> {
                text("Código: ${pairing.userCode}", 32f, bold = true)
                val seconds = state.secondsRemaining
                // Minutes come from integer division and seconds are zero-padded, so 125 seconds
                // shows as 2:05.
                text("Abra ${controller.managementUri()} e digite o código. Expira em ${seconds / 60}:%02d.".format(seconds % 60))
                row(button("Cancelar") { controller.cancelPairing() })
            }
            // A refused credential keeps the TV linked, and only a new pairing restores it.
            !status.linked || status.status == SyncStatus.AUTH_REQUIRED ->
                row(button("Vincular esta TV") { controller.beginPairing(status.deviceName) })
            !status.profilesConfirmed -> {
                // An empty profile list shows nenhum instead of a blank.
                text("Perfis que serão compartilhados: ${state.profileNames.joinToString(", ").ifEmpty { "nenhum" }}")
                row(button("Confirmar perfis") { controller.confirmProfiles() })
            }
            status.catalogNamespaceId == null -> row(
                button("Escolher catálogo") { chooseCatalogue() },
                button("Criar catálogo") { askName("Novo catálogo", "") { controller.createCatalogue(it) } },
            )
            else -> row(button("Sincronizar agora") { controller.syncNow() })
        }
        for (conflict in state.conflicts) {
            text("${conflict.title}: nesta TV ${conflict.localDescription}; na conta ${conflict.remoteDescription}")
            // Both tags include the conflict's opId, so focus returns to the right button after a
            // redraw even when two conflicts share a title.
            row(
                button("Manter desta TV", "local:${conflict.opId}") { controller.resolve(conflict, useLocal = true) },
                button("Manter da conta", "remote:${conflict.opId}") { controller.resolve(conflict, useLocal = false) },
            )
        }
        if (status.linked) {
            text("Aparelhos", 22f, bold = true)
            state.devices?.devices?.forEach { device ->
                text(device.name + if (device.current) " (esta TV)" else if (device.revoked) " (desvinculado)" else "")
            }
            // takeIf yields null for a paging button that does not apply and row skips nulls, so
            // Anteriores and Próximos appear only when there is a page to go to.
            row(
                button("Anteriores") { controller.previousDevices() }.takeIf { state.hasPreviousDevices },
                button("Próximos") { controller.nextDevices() }.takeIf { state.devices?.nextAfter != null },
                button("Renomear esta TV") { askName("Nome desta TV", status.deviceName) { controller.rename(it) } },
                button("Desvincular esta TV") { controller.revokeSelf() },
            )
        }
        // Focus goes back to the control that had it, else to the first one after Voltar.
        val targets = body.getFocusables(View.FOCUS_DOWN)
        (focused?.let { body.findViewWithTag<View>(it) } ?: targets.getOrNull(1) ?: targets.firstOrNull())?.requestFocus()
    }

    private fun text(value: String, size: Float = 18f, color: Int = android.graphics.Color.WHITE, bold: Boolean = false) =
        body.addView(label(value, size, color, bold).apply { setPadding(0, dp(6), 0, dp(6)) })

    /**
     * The tag defaults to the label and is what render looks up after a redraw, so a key must be
     * passed when labels repeat.
     */
    private fun button(value: String, key: String = value, action: () -> Unit) =
        tvButton(value, action).apply { tag = key }

    private fun row(vararg buttons: View?) {
        val line = LinearLayout(this).apply { setPadding(0, dp(8), 0, dp(8)) }
        buttons.filterNotNull().forEach { line.addView(it); line.addGap() }
        body.addView(line)
    }

    private fun askName(title: String, current: String, done: (String) -> Unit) {
        val edit = EditText(this).apply { setText(current); setSingleLine() }
        // done runs only with trimmed, non-empty text; a blank entry is ignored.
        AlertDialog.Builder(this).setTitle(title).setView(edit)
            .setPositiveButton("Salvar") { _, _ -> edit.text.toString().trim().takeIf { it.isNotEmpty() }?.let(done) }
            .setNegativeButton("Voltar", null)
            .show()
    }

    private fun chooseCatalogue() = lifecycleScope.launch {
        val catalogues = try {
            controller.catalogues()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Toast.makeText(this@AccountActivity, (error as? SyncHttpException)?.message ?: "Não foi possível carregar os catálogos.", Toast.LENGTH_LONG).show()
            return@launch
        }
        // An account without catalogues gets a hint to create one instead of an empty list dialog.
        if (catalogues.isEmpty()) {
            Toast.makeText(this@AccountActivity, "Nenhum catálogo na conta. Crie um novo.", Toast.LENGTH_LONG).show()
            return@launch
        }
        // The clicked index maps back to catalogues because the labels were taken in the same
        // order.
        AlertDialog.Builder(this@AccountActivity).setTitle("Escolha o catálogo")
            .setItems(catalogues.map { it.label }.toTypedArray()) { _, index -> controller.confirmCatalogue(catalogues[index].id) }
            .setNegativeButton("Voltar", null)
            .show()
    }
}
