/*
 * Records refresh progress for the saved guide; lastSuccessAt defaults to the guide's updatedAt,
 * and the other counters and flags start at zero, empty or false.
 */
package br.com.bravitro.data

data class EpgRefreshStatus(
    val guide: EpgStatus = EpgStatus(),
    val lastAttemptAt: Long = 0L,
    val lastSuccessAt: Long = guide.updatedAt,
    val lastFailureAt: Long = 0L,
    val nextRetryAt: Long = 0L,
    val consecutiveFailures: Int = 0,
    val revision: String = "",
    val refreshing: Boolean = false,
    val stale: Boolean = false,
    val cooldown: Boolean = false
) {
    /**
     * Branches run in order, so refreshing outranks failures, and failures outrank cooldown and
     * staleness.
     */
    val message: String get() = when {
        !guide.configured -> "Configure a programação para atualizar o guia."
        refreshing -> "Atualizando a programação. O guia salvo continua disponível."
        consecutiveFailures > 0 -> "Não foi possível atualizar. O guia salvo foi preservado."
        cooldown -> "A programação aguarda uma nova tentativa."
        stale -> "A programação salva precisa ser atualizada."
        else -> "Programação atualizada."
    }
}
