package br.com.bravitro.sync

import br.com.bravitro.data.SyncSession

/**
 * Result of one pairing poll; session stays null unless a value is passed.
 */
class PairingPoll(
    val status: String,
    val intervalSeconds: Int,
    val session: SyncSession? = null
) {
    // The session is left out so that it never ends up in logs.
    override fun toString(): String = "PairingPoll(status=$status, redacted)"
}
