/*
 * Every state a device's sync can be in; SyncState gives each one a message.
 */
package br.com.bravitro.data

enum class SyncStatus {
    UNLINKED, PROFILES_CONFIRMATION, CATALOGUE_CONFIRMATION, READY, SYNCING,
    OFFLINE, AUTH_REQUIRED, COOLDOWN, CONFLICT
}
