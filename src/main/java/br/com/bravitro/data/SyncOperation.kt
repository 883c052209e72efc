package br.com.bravitro.data

import org.json.JSONObject

/** A queued sync command; [toString] leaves out its key and payload. */
data class SyncOperation(
    val opId: String,
    val sequence: Long,
    val entity: String,
    val key: String,
    val baseRevision: Long,
    val value: JSONObject,
) {
    /**
     * opId, sequence and baseRevision are hidden as well; only entity is printed.
     */
    override fun toString() = "SyncOperation(entity=$entity, redacted)"
}
