/*
 * Snapshot of link setup, sync counters and timestamps, from which a Portuguese user-facing
 * message is derived. The message depends on status and, when status is READY, on the counters
 * too.
 */
package br.com.bravitro.data

data class SyncState(
    val linked: Boolean = false,
    val profilesConfirmed: Boolean = false,
    val catalogNamespaceId: String? = null,
    val deviceName: String = "Minha TV",
    val pendingCount: Int = 0,
    val conflictCount: Int = 0,
    val unmappedCount: Int = 0,
    val cursor: Long = 0,
    val lastAttemptAt: Long = 0,
    val lastSuccessAt: Long = 0,
    val lastFailureAt: Long = 0,
    val nextRetryAt: Long = 0,
    val status: SyncStatus = SyncStatus.UNLINKED,
    val localProjectionVersion: Long = 0,
    val pullPending: Boolean = false,
) {
    /**
     * Computed on each read rather than stored, so it stays consistent with status after copy().
     */
    val message: String get() = when (status) {
        SyncStatus.UNLINKED -> "Vincule esta TV à sua conta."
        SyncStatus.PROFILES_CONFIRMATION -> "Confirme os perfis que serão compartilhados."
        SyncStatus.CATALOGUE_CONFIRMATION -> "Confirme o catálogo para corresponder os conteúdos."
        // Checks run in order: pending or pull work wins, then unmapped items, then never-synced.
        // For example, pendingCount 0, pullPending false and unmappedCount 2 gives the unmapped
        // message even when lastSuccessAt is 0.
        SyncStatus.READY -> when {
            pendingCount > 0 || pullPending -> "Alterações aguardam sincronização."
            unmappedCount > 0 -> "Conteúdos sem correspondência continuam salvos nesta TV."
            // A lastSuccessAt of 0, its default, is treated as no sync having succeeded yet.
            lastSuccessAt == 0L -> "Pronta para sincronizar."
            else -> "Sincronização em dia."
        }
        SyncStatus.SYNCING -> "Sincronizando esta TV."
        SyncStatus.OFFLINE -> "Sem conexão. As alterações continuam salvas nesta TV."
        SyncStatus.AUTH_REQUIRED -> "Entre novamente para continuar a sincronização. Os dados locais foram preservados."
        SyncStatus.COOLDOWN -> "A sincronização aguarda uma nova tentativa."
        SyncStatus.CONFLICT -> "Há alterações que precisam da sua escolha."
    }
}
