package br.com.bravitro.data

private fun updateEpgCheck(control: TransferControl): () -> Unit {
    return control::check
}
