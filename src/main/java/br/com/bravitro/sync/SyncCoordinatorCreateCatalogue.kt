/*
 * Creates a catalogue through the supplied SyncApi, forwarding session, requestId and label
 * unchanged.
 */
package br.com.bravitro.sync

import br.com.bravitro.data.SyncSession

internal suspend fun SyncCoordinator.createCatalogueWith(
    session: SyncSession,
    service: SyncApi,
    requestId: String,
    label: String,
): AccountCatalogue = service.createCatalogue(session, requestId, label)
