/*
 * Stages a programme guide in a temporary catalog and replays it later. captureProgrammes gives a
 * producer an emit callback, and each emitted programme is validated and written as a record: a 1
 * marker byte, three length-prefixed UTF-8 texts and two longs. The records sit between a leading
 * magic int and a closing 0 byte. read reopens the staged data, parses the same layout in the same
 * order with every bound checked again, and hands each programme to a consumer. Both paths run
 * inside safe, which checks the TransferControl before and after the work and turns ordinary
 * failures into one IOException.
 */
package br.com.bravitro.data

import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.concurrent.CancellationException
import javax.crypto.SecretKey

class StagedGuide private constructor(private val staged: StagedCatalog) : Closeable {
    /**
     * Returns how many programmes were delivered. A format breach, such as a wrong magic value, a
     * byte after the end marker or an unknown marker, fails a require or error and reaches the
     * caller as the IOException from safe.
     */
    fun read(control: TransferControl, consume: (EpgProgramme) -> Unit): Int = safe(control) {
        DataInputStream(staged.open(control)).use { input ->
            require(input.readInt() == MAGIC)
            var count = 0
            while (true) {
                control.check()
                when (input.readUnsignedByte()) {
                    0 -> {
                        // The end marker must be the last byte, so any trailing data rejects the
                        // whole guide.
                        require(input.read() == -1)
                        control.progress(stage = "Salvando programação", items = count)
                        break
                    }
                    1 -> {
                        // The count is raised before decoding, so a stream with too many records
                        // fails on the first record past MAX_PROGRAMMES.
                        require(++count <= MAX_PROGRAMMES)
                        // The field order must match the writer: channel, title, description,
                        // start, end. A -1 length fails for channel and title, because only
                        // description is read as nullable.
                        val channel = readText(input, 240)!!
                        val title = readText(input, MAX_TITLE)!!
                        val description = readText(input, MAX_DESCRIPTION, nullable = true)
                        val start = input.readLong()
                        val end = input.readLong()
                        require(channel.isNotBlank() && title.isNotBlank() && end > start)
                        consume(
                            EpgProgramme(
                                channelId = channel,
                                title = title,
                                description = description,
                                startMs = start,
                                endMs = end
                            )
                        )
                        control.check()
                        // Progress is reported every 256 records, for example at 256 and 512, and
                        // once more with the final count at the end marker.
                        if (count % 256 == 0) {
                            control.progress(stage = "Salvando programação", items = count)
                        }
                    }
                    else -> error("Invalid temporary programme marker")
                }
            }
            count
        }
    }

    override fun close() = staged.close()

    companion object {
        fun capture(
            directory: File,
            key: SecretKey,
            url: String,
            control: TransferControl
        ): StagedGuide = captureProgrammes(directory, key, control) { emit ->
            EpgXmlTv.fetch(url, control, emit)
        }

        internal fun captureProgrammes(
            directory: File,
            key: SecretKey,
            control: TransferControl,
            produce: (((EpgProgramme) -> Unit) -> Unit)
        ): StagedGuide = safe(control) {
            val staged = StagedCatalog.createFromWriter(
                directory = directory,
                key = key,
                control = control,
                maxBytes = MAX_BYTES
            ) { raw ->
                // The writer owns the underlying stream, so this wrapper is only flushed, not closed.
                val output = DataOutputStream(raw)
                output.writeInt(MAGIC)
                var count = 0
                // The checks here match the ones read applies, so a programme with a blank field
                // or with end not after start is never written.
                produce { programme ->
                    control.check()
                    count++
                    require(count <= MAX_PROGRAMMES)
                    require(
                        programme.channelId.isNotBlank() && programme.title.isNotBlank() &&
                            programme.endMs > programme.startMs
                    )
                    output.writeByte(1)
                    output.writeText(programme.channelId, 240)
                    output.writeText(programme.title, MAX_TITLE)
                    output.writeText(programme.description, MAX_DESCRIPTION)
                    output.writeLong(programme.startMs)
                    output.writeLong(programme.endMs)
                }
                // The 0 end marker is written only after produce returns without throwing.
                control.check()
                output.writeByte(0)
                output.flush()
            }
            StagedGuide(staged)
        }

        private const val MAGIC = 0x4D544547
        private const val MAX_PROGRAMMES = 2_000_000
        private const val MAX_TITLE = 300
        private const val MAX_DESCRIPTION = 4000
        private const val MAX_BYTES = 256L * 1024L * 1024L

        private fun DataOutputStream.writeText(value: String?, limit: Int) {
            if (value == null) {
                writeInt(-1)
                return
            }
            // The character count is checked first, then the UTF-8 byte count is held to four
            // times the limit. For a 300-character title, the bytes may not exceed 1200. Null is
            // written as length -1.
            require(value.length <= limit)
            val bytes = value.toByteArray(Charsets.UTF_8)
            require(bytes.size <= limit * 4)
            writeInt(bytes.size)
            write(bytes)
        }

        private fun readText(
            input: DataInputStream,
            limit: Int,
            nullable: Boolean = false
        ): String? {
            val length = input.readInt()
            if (length == -1 && nullable) return null
            // -1 passes only for nullable fields. Any other negative or oversized length fails
            // before the buffer is allocated.
            require(length in 0..(limit * 4))
            val bytes = ByteArray(length).also { input.readFully(it) }
            // The strict decoder rejects malformed bytes instead of replacing them, and the
            // decoded length is then checked against the character limit.
            val value = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString()
            require(value.length <= limit)
            return value
        }

        private fun <T> safe(control: TransferControl, block: () -> T): T =
            try {
                control.check()
                block().also { result ->
                    // A staged result that fails the last check reaches nobody, so it is closed here.
                    try {
                        control.check()
                    } catch (late: Exception) {
                        (result as? Closeable)?.close()
                        throw late
                    }
                }
            } catch (cancelled: CancellationException) {
                // Cancellation and timeout are rethrown unchanged, so callers can tell them apart
                // from failures.
                throw cancelled
            } catch (timeout: TransferTimeoutException) {
                throw timeout
            } catch (e: Exception) {
                // control.check() runs first, so anything it throws takes the place of the generic
                // IOException. Otherwise the failure becomes an IOException with the fixed FAILURE
                // message and no cause.
                control.check()
                throw IOException(FAILURE)
            }

        private const val FAILURE = "Não foi possível preparar a programação. Os dados anteriores foram preservados."
    }
}
