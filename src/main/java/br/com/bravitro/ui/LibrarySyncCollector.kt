/*
 * Reacts to each emitted sync version that differs from the last one applied by reloading the
 * library, the deleted profiles, and the active profile's favorites, history and resume list from
 * the repository. It then stores them on the activity and redraws either the profiles screen or
 * the catalog. It polls every 200 ms until a library is loaded and no work job or transfer is
 * running. It discards a read if the library or root changed meanwhile. The version is recorded
 * only after a complete apply.
 */
package br.com.bravitro.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/** Recarrega a biblioteca quando a versão sincronizada muda e atualiza a tela. */
class LibrarySyncCollector(
    private val activity: MainActivity,
) : FlowCollector<Long> {

    override suspend fun emit(value: Long) {
        try {
            // A repeated version returns at once, so emitting the current value again reloads
            // nothing.
            if (value == activity.lastSyncVersion) return
            while (true) {
                // Espera a biblioteca estar carregada e nenhuma tarefa em andamento.
                if (activity.library == null || activity.workJob?.isActive == true || activity.activeTransfer != null) {
                    delay(200)
                    continue
                }
                val previousLibrary = activity.library
                val previousRoot = activity.root
                val updated = activity.repository.load()
                val updatedDeleted = activity.repository.deletedProfiles()
                val activeProfileId = updated.activeProfileId
                val updatedFavorites = if (activeProfileId != null) activity.repository.favorites(activeProfileId) else emptySet()
                val updatedHistory = if (activeProfileId != null) activity.repository.history(activeProfileId) else emptyList()
                val updatedResume = if (activeProfileId != null) {
                    activity.repository.resumeHistory(activeProfileId)
                } else {
                    emptyList()
                }

                // The identity checks (===) catch a library or root replaced by other code during
                // the reads, but not changes made inside those same objects.
                val baseState = activity.library === previousLibrary && activity.root === previousRoot
                val isInactive = activity.workJob?.isActive != true && activity.activeTransfer == null
                // O estado mudou durante a leitura: tenta de novo.
                if (!baseState || !isInactive) continue

                activity.captureNavigation()
                activity.library = updated
                activity.deletedProfiles = updatedDeleted
                activity.favorites = updatedFavorites
                activity.history = updatedHistory
                activity.resumableHistory = updatedResume
                if (activity.profilesScreen || activity.library?.activeProfileId == null) {
                    activity.renderProfiles()
                } else {
                    // On the catalog path only the badge, categories and rows are refreshed, and
                    // card focus is restored only if the catalog had focus before.
                    val badge = activity.root.findViewWithTag<ProfileBadge>("active_profile_badge")
                    badge?.bind(activity.library?.profiles?.firstOrNull { it.id == activity.library?.activeProfileId })
                    val restoreFocus = activity.catalog?.hasFocus() == true
                    activity.updateCategories()
                    activity.updateRows(resetPlayButton = true, restoreCardFocus = restoreFocus)
                }
                // This is set only after a full apply, and any non-cancellation exception skips
                // it, so a later emission of the same value tries again.
                activity.lastSyncVersion = value
                return
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
        }
    }
}
