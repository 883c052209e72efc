/*
 * One page of broadcasts, flagged for more results and for truncation.
 */
package br.com.bravitro.data

data class FootballPage(
    val broadcasts: List<FootballBroadcast>,
    val hasMore: Boolean,
    val truncated: Boolean = false
)
