package br.com.bravitro.player

import androidx.media3.extractor.SeekMap

/** Delegates seeking to the original map but reports the owning extractor's duration. */
internal class TimedSeekMap(
    private val original: SeekMap,
    private val owner: ExternalSubtitleSource.TimedSubtitleExtractor,
) : SeekMap {
    override fun isSeekable(): Boolean = original.isSeekable
    override fun getSeekPoints(timeUs: Long): SeekMap.SeekPoints = original.getSeekPoints(timeUs)
    /**
     * Only the duration comes from the owner; seeking stays with the original map.
     */
    override fun getDurationUs(): Long = owner.durationUs()
}
