/*
 * Guide state: whether it is configured, bound channel count, programme count and update time.
 */
package br.com.bravitro.data

data class EpgStatus(
    val configured: Boolean = false,
    val boundChannels: Int = 0,
    val programmeCount: Int = 0,
    val updatedAt: Long = 0L
)
