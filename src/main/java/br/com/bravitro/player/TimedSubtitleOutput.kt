package br.com.bravitro.player

import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput

/** Forwards tracks to the target output and hands the seek map to the owning extractor. */
internal class TimedSubtitleOutput(
    private val target: ExtractorOutput,
    private val owner: ExternalSubtitleSource.TimedSubtitleExtractor,
) : ExtractorOutput {
    override fun track(id: Int, type: Int): TrackOutput = target.track(id, type)
    override fun endTracks() = target.endTracks()
    override fun seekMap(seekMap: SeekMap) {
        // The map is stored on the owner first, so publishMap can read it.
        owner.map = seekMap
        owner.publishMap()
    }
}
