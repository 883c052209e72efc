/*
 * Caps EPG refresh retries at four: runAttemptCount 0 through 3 may retry, and count 4 may not.
 */
package br.com.bravitro.background

import br.com.bravitro.data.EpgRefreshOutcome

internal object EpgRefreshRetryPolicy {
    private const val MAX_RETRIES = 4

    fun canRetry(runAttemptCount: Int): Boolean = runAttemptCount in 0 until MAX_RETRIES

    /**
     * Only FAILED or BUSY outcomes are retried.
     */
    fun shouldRetry(outcome: EpgRefreshOutcome, runAttemptCount: Int): Boolean {
        return canRetry(runAttemptCount) && outcome in setOf(EpgRefreshOutcome.FAILED, EpgRefreshOutcome.BUSY)
    }
}
