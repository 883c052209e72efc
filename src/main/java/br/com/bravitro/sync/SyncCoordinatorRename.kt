/*
 * Renames the sync remotely, then stores the same name through the repository.
 */
package br.com.bravitro.sync

import br.com.bravitro.data.SyncSession

internal suspend fun SyncCoordinator.renameSyncWith(
    session: SyncSession,
    service: SyncApi,
    name: String,
) {
    service.rename(session, name)
    // Reached only if service.rename returned without throwing.
    repository.renameSyncInstallation(name)
}
