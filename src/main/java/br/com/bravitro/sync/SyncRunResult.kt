/*
 * Enumerates six sync run outcomes; none carries data beyond its name.
 */
package br.com.bravitro.sync

enum class SyncRunResult {
    IDLE,
    SUCCESS,
    PENDING,
    AUTH_REQUIRED,
    RETRYABLE,
    CONFLICT,
}
