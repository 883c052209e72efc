/*
 * Records one operation's status and revision, with optional JSON and code; toString shows only
 * status.
 */
package br.com.bravitro.data

import org.json.JSONObject

data class SyncAck(
    val opId: String,
    val status: String,
    val revision: Long,
    val current: JSONObject? = null,
    val code: String? = null,
) {
    override fun toString(): String = "SyncAck(status=$status, redacted)"
}
