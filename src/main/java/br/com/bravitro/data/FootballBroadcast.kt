/*
 * One match broadcast with its start and end times, channels and a replay flag.
 */
package br.com.bravitro.data

data class FootballBroadcast(
    val id: String,
    val title: String,
    val description: String?,
    val startMs: Long,
    val endMs: Long,
    val channels: List<StreamItem>,
    val replay: Boolean = false
)
