/*
 * Loads catalogues by passing the session straight to the supplied SyncApi.
 */
package br.com.bravitro.sync

import br.com.bravitro.data.SyncSession

internal suspend fun SyncCoordinator.loadCataloguesWith(
    session: SyncSession,
    service: SyncApi,
): List<AccountCatalogue> = service.catalogues(session)
