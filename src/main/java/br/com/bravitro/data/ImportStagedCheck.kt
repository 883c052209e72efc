package br.com.bravitro.data

/**
 * Bound reference: each call runs check on this same control instance.
 */
private fun importStagedCheck(control: TransferControl): () -> Unit {
    return control::check
}
