/*
 * Returns control.check as a function value, bound to this control.
 */
package br.com.bravitro.data

internal fun updateEpgCheck(control: TransferControl): () -> Unit {
    return control::check
}
