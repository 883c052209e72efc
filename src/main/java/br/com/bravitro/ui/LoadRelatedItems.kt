package br.com.bravitro.ui

import java.util.concurrent.CancellationException

/** Busca títulos relacionados para a seção "relacionados". */
internal suspend fun DetailsActivity.loadRelatedItems() {
    try {
        relatedItems = repository.related(itemId, 12)
        // Only runs when the fetch succeeds.
        render()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        // A seção "relacionados" é opcional — sem ela a tela de detalhes segue funcionando.
    }
}
