package br.com.bravitro.player

/**
 * One playback of one item. The generation comes from the item's PlaybackSession, so watching the
 * same episode again is a new key and gets its own offer.
 */
data class NextEpisodePlaybackKey(
    val itemId: String,
    val generation: Long,
)
