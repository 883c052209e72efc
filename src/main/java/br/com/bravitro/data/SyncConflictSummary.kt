/*
 * Holds a title plus local and remote text descriptions for one operation's entity.
 */
package br.com.bravitro.data

data class SyncConflictSummary(
    val opId: String,
    val entity: String,
    val title: String,
    val localDescription: String,
    val remoteDescription: String,
)
