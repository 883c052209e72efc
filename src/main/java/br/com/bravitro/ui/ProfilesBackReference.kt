/*
 * Wraps the host's back navigation as a callback for the profiles screen.
 */
package br.com.bravitro.ui

internal class ProfilesBackReference(
    private val receiver: MainActivity
) : () -> Unit {
    override fun invoke() {
        receiver.navigateBack()
    }
}
