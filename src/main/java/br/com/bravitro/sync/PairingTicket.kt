package br.com.bravitro.sync

import br.com.bravitro.data.SyncSession

class PairingTicket(
    val id: String,
    val userCode: String,
    val deviceCode: String,
    val verificationUri: String,
    val deadlineElapsedMs: Long,
    val intervalSeconds: Int
) {
    /**
     * Volatile, so a session written on one thread is visible to readers on other threads without
     * locking.
     */
    @Volatile internal var deliveredSession: SyncSession? = null

    // Codes and session are left out so that they never end up in logs.
    override fun toString(): String = "PairingTicket(redacted)"
}
