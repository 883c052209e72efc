/*
 * Decides whether the saved guide needs refetching, checking source, cooldown and age in that
 * order, and computes doubling retry delays.
 */
package br.com.bravitro.data

object EpgRefreshPolicy {
    const val STALE_AFTER_MS = 6L * 60L * 60L * 1_000L

    const val FIRST_RETRY_MS = 15L * 60L * 1_000L
    const val MAX_RETRY_MS = 6L * 60L * 60L * 1_000L

    /**
     * An empty guide, an unset timestamp or one ahead of the clock also counts as stale.
     */
    fun isStale(guide: EpgStatus, nowMs: Long): Boolean = guide.configured && (
        guide.programmeCount <= 0 ||
            guide.updatedAt <= 0L ||
            nowMs < guide.updatedAt ||
            nowMs - guide.updatedAt >= STALE_AFTER_MS
        )

    fun isCoolingDown(nextRetryAt: Long, nowMs: Long): Boolean =
        nextRetryAt > nowMs && nextRetryAt - nowMs <= MAX_RETRY_MS

    fun retryAt(nowMs: Long, failures: Int): Long {
        // Three failures give exponent 2, so 15 minutes times 4 is one hour; six or more exceed
        // six hours and are capped.
        val exponent = (failures - 1).coerceIn(0, 5)
        val wait = (FIRST_RETRY_MS * (1L shl exponent)).coerceAtMost(MAX_RETRY_MS)
        return if (nowMs > Long.MAX_VALUE - wait) Long.MAX_VALUE else nowMs.coerceAtLeast(0L) + wait
    }

    fun decision(status: EpgRefreshStatus, nowMs: Long): EpgRefreshOutcome = when {
        !status.guide.configured -> EpgRefreshOutcome.NO_SOURCE
        isCoolingDown(status.nextRetryAt, nowMs) -> EpgRefreshOutcome.COOLDOWN
        !isStale(status.guide, nowMs) -> EpgRefreshOutcome.FRESH
        else -> EpgRefreshOutcome.REFRESHED
    }
}
