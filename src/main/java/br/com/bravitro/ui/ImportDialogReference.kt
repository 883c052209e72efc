/*
 * Wraps the host's import dialog as a no-argument callback.
 */
package br.com.bravitro.ui

internal class ImportDialogReference(
    private val receiver: MainActivity
) : () -> Unit {
    override fun invoke() {
        receiver.importDialog()
    }
}
