/*
 * One guide entry: a programme title, optional description and its start and end times in
 * milliseconds.
 */
package br.com.bravitro.data

data class Programme(
    val title: String,
    val description: String?,
    val startMs: Long,
    val endMs: Long
)
