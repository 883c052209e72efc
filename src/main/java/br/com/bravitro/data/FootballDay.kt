/*
 * Start and end bounds of a single day's time range.
 */
package br.com.bravitro.data

data class FootballDay(
    val startMs: Long,
    val endMs: Long
)
