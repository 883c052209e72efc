/*
 * Loads schedule or catalog details for the selected item into the activity's state, then
 * re-renders. TV items use the saved EPG when the repository reports one configured, and a guide
 * lookup on the IO dispatcher otherwise; other kinds use a catalog lookup. A failure keeps any
 * programmes already held and sets the unavailable message only when there are none.
 * metadataLoading is cleared on every exit path.
 */
package br.com.bravitro.ui

import br.com.bravitro.data.ContentKind
import br.com.bravitro.data.EditorialMetadata
import br.com.bravitro.data.StreamItem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DetailsActivity.loadEditorialMetadata(selectedItem: StreamItem) {
    try {
        if (selectedItem.kind == ContentKind.TV) {
            val now = scheduleNowMs()
            guideSnapshot = repository.epgRefreshStatus(now)
            usesSavedGuide = guideSnapshot?.guide?.configured == true
            if (usesSavedGuide) {
                val programmes = repository.epgProgrammes(selectedItem.id, now)
                editorial = EditorialMetadata(
                    programmes = programmes,
                    sourceLabel = "Programação EPG configurada",
                )
            } else {
                editorial = withContext(Dispatchers.IO) { loadGuideEditorial(selectedItem) }
            }
        } else {
            editorial = withContext(Dispatchers.IO) { loadCatalogEditorial(selectedItem) }
        }
    } catch (error: Exception) {
        // Cancellation is rethrown so the coroutine still stops; the finally block still clears
        // the loading flag.
        if (error is CancellationException) throw error
        editorial = editorial.copy(
            unavailableMessage = if (editorial.programmes.isEmpty()) "Informações adicionais indisponíveis no momento." else null,
        )
    } finally {
        metadataLoading = false
    }
    // Only reached on success or after a handled failure; cancellation and errors propagate without re-rendering.
    render()
    updateVisibleProgrammeClock(scheduleNowMs())
}
