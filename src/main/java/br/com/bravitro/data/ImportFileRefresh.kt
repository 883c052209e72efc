package br.com.bravitro.data

/**
 * Each call runs refreshCatalogue once and suspends until it returns.
 */
private suspend fun AppRepository.refreshAfterImportFile() {
    refreshCatalogue()
}
