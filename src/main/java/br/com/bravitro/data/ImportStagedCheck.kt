/*
 * Returns a bound reference to control.check, which callers can invoke later.
 */
package br.com.bravitro.data

internal fun importStagedCheck(control: TransferControl): () -> Unit {
    return control::check
}
