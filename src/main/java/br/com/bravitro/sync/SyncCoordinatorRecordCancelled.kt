/*
 * Forwards a cancelled sync to the coordinator's repository and does nothing else.
 */
package br.com.bravitro.sync

internal suspend fun SyncCoordinator.recordSyncCancelled() {
    repository.recordSyncCancelled()
}
