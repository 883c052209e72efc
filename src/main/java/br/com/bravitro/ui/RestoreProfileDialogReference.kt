/*
 * Wraps the host's restore-profile dialog as a no-argument callback.
 */
package br.com.bravitro.ui

internal class RestoreProfileDialogReference(
    private val receiver: MainActivity
) : () -> Unit {
    override fun invoke() {
        receiver.restoreProfileDialog()
    }
}
