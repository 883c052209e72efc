/*
 * One guide entry: a channel's title, optional description, start and end.
 */
package br.com.bravitro.data

data class EpgProgramme(
    val channelId: String,
    val title: String,
    val description: String?,
    val startMs: Long,
    val endMs: Long
)
