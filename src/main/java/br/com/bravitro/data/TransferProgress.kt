/*
 * Snapshot of a transfer's stage and counts, passed to the progress callback.
 */
package br.com.bravitro.data

data class TransferProgress(
    val stage: String,
    val bytes: Long = 0,
    val items: Int = 0,
    val totalBytes: Long? = null,
)
