/*
 * One sync reply: acks, incoming changes, next cursor and a more-pages flag.
 */
package br.com.bravitro.data

data class SyncResponse(
    val acks: List<SyncAck>,
    val changes: List<SyncChange>,
    val cursor: Long,
    val hasMore: Boolean,
)
