package br.com.bravitro.data

/**
 * Pairs an outcome with the refresh status it belongs to.
 */
data class EpgRefreshResult(
    val outcome: EpgRefreshOutcome,
    val status: EpgRefreshStatus
)
