/*
 * Enumerates the failure categories that SyncHttpException carries and maps to messages.
 */
package br.com.bravitro.sync

enum class SyncHttpFailure {
    CONNECTION,
    TIMEOUT,
    AUTH_REQUIRED,
    ACCESS_DENIED,
    CONFLICT,
    RATE_LIMITED,
    SERVER,
    INVALID_RESPONSE,
    NOT_ACTIVE,
}
