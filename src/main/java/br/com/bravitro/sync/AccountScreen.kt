/*
 * Holds the whole account screen state as one immutable value, so a change is made by building a
 * new copy.
 */
package br.com.bravitro.sync

import br.com.bravitro.data.SyncConflictSummary
import br.com.bravitro.data.SyncState

/**
 * Every field has a default, so AccountScreen() gives an idle screen with no pairing ticket, no
 * device page and empty lists.
 */
data class AccountScreen(
    val revision: Long = 0L,
    val status: SyncState = SyncState(),
    val serverActive: Boolean = false,
    val working: Boolean = false,
    val feedback: String = "",
    val pairing: PairingTicket? = null,
    val secondsRemaining: Long = 0,
    val devices: DevicePage? = null,
    val hasPreviousDevices: Boolean = false,
    val profileNames: List<String> = emptyList(),
    val conflicts: List<SyncConflictSummary> = emptyList()
)
