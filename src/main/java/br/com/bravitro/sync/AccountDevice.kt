/*
 * Describes one account device, flagging whether it is the current one and whether it is revoked.
 */
package br.com.bravitro.sync

data class AccountDevice(
    val id: String,
    val name: String,
    val current: Boolean,
    val lastSeenAt: Long,
    val revoked: Boolean
)
