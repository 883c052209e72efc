/*
 * Fetches one DevicePage from the SyncApi; after is passed through unchanged, including null.
 */
package br.com.bravitro.sync

import br.com.bravitro.data.SyncSession

internal suspend fun SyncCoordinator.loadDevicesWith(
    session: SyncSession,
    service: SyncApi,
    after: String?,
): DevicePage = service.devices(session, after)
