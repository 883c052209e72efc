/*
 * Calls refreshCatalogue on the repository directly, with no extra steps.
 */
package br.com.bravitro.data

internal suspend fun AppRepository.refreshAfterImportUrl() {
    refreshCatalogue()
}
