/*
 * Pairs a list of sync operations with a single cursor position.
 */
package br.com.bravitro.data

data class SyncBatch(val cursor: Long, val operations: List<SyncOperation>)
