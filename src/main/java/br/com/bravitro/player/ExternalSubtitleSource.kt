/*
 * Plays a picked subtitle file as its own progressive source. create builds a text Format with the
 * given mime, gets a parser for it and hands ProgressiveMediaSource a factory that yields only
 * TimedSubtitleExtractor. That wrapper passes sniffing, reading, seeking and release to the
 * SubtitleExtractor, but initialises it with a TimedSubtitleOutput around the real output. The
 * inner seek map comes back through map, and publishMap forwards it wrapped in TimedSeekMap, which
 * reads durationUs. publishMap does nothing before init or before a map has arrived.
 */
package br.com.bravitro.player

import android.content.Context
import android.net.Uri
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.text.DefaultSubtitleParserFactory
import androidx.media3.extractor.text.SubtitleExtractor

/**
 * A subtitle file the viewer picked (uri with the mime from detectSubtitleMime), played beside the
 * video in a MergingMediaSource. [durationUs] is the video's duration as the player knew it when
 * the file was picked (C.TIME_UNSET when unknown).
 */
@OptIn(UnstableApi::class)
internal class ExternalSubtitleSource(
    private val context: Context,
    private val uri: Uri,
    private val mime: String,
    private val durationUs: Long,
) {
    fun create(): MediaSource {
        // The default flag lets the track selector pick it while subtitles are on.
        val format = Format.Builder()
            .setSampleMimeType(mime)
            .setLabel("Legenda externa")
            .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
            .build()
        // The parser is made from the same format that the extractor reports, so both agree on the
        // mime.
        val parser = DefaultSubtitleParserFactory().create(format)
        // The factory offers this single extractor, so no other container format is tried on the
        // file.
        val extractors = ExtractorsFactory { arrayOf(TimedSubtitleExtractor(SubtitleExtractor(parser, format), durationUs)) }
        return ProgressiveMediaSource.Factory(DefaultDataSource.Factory(context), extractors)
            .createMediaSource(MediaItem.fromUri(uri))
    }

    /**
     * The subtitle extractor's own seek map has no duration; a source of unknown duration beside
     * the video would leave the merged period without one, so the video's duration is reported.
     */
    class TimedSubtitleExtractor(
        private val inner: Extractor,
        private val duration: Long,
    ) : Extractor {
        /**
         * The real output is known only after init; until then publishMap has nowhere to publish.
         */
        private var output: ExtractorOutput? = null
        var map: SeekMap? = null

        fun durationUs(): Long = duration

        fun publishMap() {
            val current = map ?: return
            output?.seekMap(TimedSeekMap(current, this))
        }

        override fun sniff(input: ExtractorInput): Boolean = inner.sniff(input)

        override fun init(output: ExtractorOutput) {
            // The real output stays here: TimedSubtitleOutput forwards tracks and hands the map back.
            this.output = output
            inner.init(TimedSubtitleOutput(output, this))
        }

        override fun read(input: ExtractorInput, seekPosition: PositionHolder): Int = inner.read(input, seekPosition)
        override fun seek(position: Long, timeUs: Long) = inner.seek(position, timeUs)
        override fun release() = inner.release()
    }
}
