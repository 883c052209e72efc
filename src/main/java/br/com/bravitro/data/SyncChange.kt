/*
 * Describes one keyed JSON value of an entity at a cursor and revision; toString shows only the
 * entity.
 */
package br.com.bravitro.data

import org.json.JSONObject

data class SyncChange(
    val cursor: Long,
    val entity: String,
    val key: String,
    val value: JSONObject,
    val revision: Long,
    val updatedAt: Long = 0L,
) {
    override fun toString(): String = "SyncChange(entity=$entity, redacted)"
}
