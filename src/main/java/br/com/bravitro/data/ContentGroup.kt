/*
 * Pairs a stream item with a title, a list of season numbers and an episode total.
 */
package br.com.bravitro.data

data class ContentGroup(
    val item: StreamItem,
    val title: String,
    val seasons: List<Int>,
    val episodeTotal: Int,
)
