/*
 * Holds the endpoint, account, device and tokens for one linked device's sync session.
 */
package br.com.bravitro.data

data class SyncSession(
    val baseUrl: String,
    val accountId: String,
    val deviceId: String,
    val accessToken: String,
    val refreshToken: String? = null,
    val expiresAt: Long,
    val refreshRequestId: String? = null,
) {
    /**
     * Overridden so that logging a session never prints its access or refresh tokens.
     */
    override fun toString(): String = "SyncSession(redacted)"
}
