/*
 * Stages a byte stream in a temporary encrypted file and reads it back. createFromWriter writes
 * the magic and a random 16-byte nonce, then passes the writer's bytes through ChunkedOutput.
 * ChunkedOutput seals each block of up to 64 KiB as an AES-GCM record and ends the file with an
 * empty end record. open reads the same layout and verifies each record against an AAD built from
 * the magic, the nonce, the running record index and the record kind. Every step checks the
 * TransferControl, and safe turns each failure other than cancellation or timeout into one
 * IOException.
 */
package br.com.bravitro.data

import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CancellationException

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Temporary data stored as 64 KiB AES-GCM records, each bound to the stream by
 * an AAD made of the magic, the file nonce, the record index and the record kind.
 * The file starts with the magic and a random nonce.
 */
class StagedCatalog private constructor(
    private val file: File,
    private val key: SecretKey,
    private val maxBytes: Long,
) : Closeable {
    /**
     * @throws CancellationException, TransferTimeoutException
     */
    fun open(control: TransferControl): InputStream = safe(control) {
        // The stream and its watch registration are owned by the returned InputStream, which
        // closes both; if the header cannot be read or checked, the catch below closes them
        // instead.
        val stream = DataInputStream(file.inputStream().buffered())
        val registration = control.watch(stream)
        try {
            require(stream.readInt() == MAGIC)
            val nonce = ByteArray(NONCE_BYTES).also(stream::readFully)
            // Decrypts one record at a time into buffer. index must match the writer's index for
            // the AAD to verify, and received caps the total plaintext at maxBytes.
            object : InputStream() {
                private var closed = false
                private var buffer = ByteArray(0)
                private var position = 0
                private var index = 0L
                private var received = 0L
                private var ended = false

                // Record: kind byte, ciphertext length, 12-byte IV, ciphertext.
                // Kind 1 is the empty end marker and must be the last record.
                private fun fill(): Boolean = safe(control) {
                    require(!closed)
                    // Returns true while buffered plaintext remains, so the next record is
                    // decrypted only after the current one is fully consumed.
                    if (position < buffer.size) return@safe true
                    if (ended) return@safe false
                    val kind = stream.readUnsignedByte()
                    require(kind == 0 || kind == 1)
                    val length = stream.readInt()
                    // The length includes the 16-byte GCM tag, so the end record is exactly 16
                    // bytes, and a data record carries 1 to CHUNK plaintext bytes; a full
                    // 65536-byte chunk is stored as 65552 bytes.
                    require(if (kind == 1) length == 16 else length in 17..(CHUNK + 16))
                    val iv = ByteArray(12).also(stream::readFully)
                    val encrypted = ByteArray(length).also(stream::readFully)
                    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                    cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
                    // Because the AAD carries the record's position and the file nonce, a record
                    // that is moved, repeated, or copied from another staged file fails the tag
                    // check in doFinal.
                    cipher.updateAAD(aad(nonce, index++, kind))
                    // The previous plaintext is zeroed before its reference is replaced.
                    buffer.fill(0)
                    buffer = cipher.doFinal(encrypted)
                    position = 0
                    if (kind == 1) {
                        // The end record must decrypt to nothing and be followed directly by end
                        // of file, so any trailing bytes fail.
                        require(buffer.isEmpty() && stream.read() == -1)
                        ended = true
                        false
                    } else {
                        received += buffer.size
                        // Empty data records are rejected because flushChunk never writes one.
                        require(buffer.isNotEmpty() && received <= maxBytes)
                        true
                    }
                }

                // Masking maps the signed byte into 0..255, which keeps it distinct from the -1
                // end value.
                override fun read(): Int = if (fill()) buffer[position++].toInt() and 0xff else -1

                override fun read(bytes: ByteArray, offset: Int, length: Int): Int {
                    // Written as offset <= size - length so that offset + length cannot overflow.
                    require(offset >= 0 && length >= 0 && offset <= bytes.size - length)
                    if (length == 0) return 0
                    if (!fill()) return -1
                    // A read never spans two records, so callers must loop to get more than the
                    // rest of the current record.
                    val count = minOf(length, buffer.size - position)
                    System.arraycopy(buffer, position, bytes, offset, count)
                    position += count
                    return count
                }

                // Repeated calls do nothing. The buffer is wiped first, and the registration is
                // released even if closing the stream throws.
                override fun close() {
                    if (closed) return
                    closed = true
                    buffer.fill(0)
                    try {
                        stream.close()
                    } finally {
                        registration.close()
                    }
                }
            }
        } catch (failure: Exception) {
            // Runs only when setup fails before the reader exists, so no other object owns these
            // resources yet.
            try {
                stream.close()
            } finally {
                registration.close()
            }
            throw failure
        }
    }

    /**
     * Only deletes the file. Streams already returned by open keep their own handles and are
     * closed separately.
     */
    override fun close() {
        file.delete()
    }

    companion object {
        private const val MAGIC = 0x4d545653 // "MTVS"
        private const val NONCE_BYTES = 16
        private const val CHUNK = 64 * 1024
        private const val FAILURE = "Não foi possível ler os dados temporários. Tente novamente."

        /**
         * @throws IllegalArgumentException, CancellationException,
         * TransferTimeoutException, IOException
         */
        fun create(
            directory: File,
            key: SecretKey,
            input: InputStream,
            control: TransferControl,
            totalBytes: Long? = null,
        ): StagedCatalog = createFromWriter(
            directory = directory,
            key = key,
            control = control,
            writer = { plain ->
                control.watch(input).use {
                    val buffer = ByteArray(CHUNK)
                    var received = 0L
                    try {
                        while (true) {
                            control.check()
                            val read = input.read(buffer)
                            control.check()
                            if (read < 0) break
                            // A zero-byte read is skipped without being counted or reported.
                            if (read == 0) continue
                            received += read.toLong()
                            // The raw byte count is checked before writing. ChunkedOutput enforces
                            // its own limit again on the same bytes.
                            if (received > CatalogLimits.MAX_BYTES) {
                                throw IllegalArgumentException(
                                    CatalogLimits.SIZE_ERROR,
                                )
                            }
                            plain.write(buffer, 0, read)
                            control.progress("Baixando lista", received, totalBytes = totalBytes)
                        }
                    } finally {
                        // Zeroes the plaintext copy whether the loop ends normally or by
                        // exception.
                        buffer.fill(0)
                    }
                }
            },
        )

        /**
         * Stores whatever [writer] produces, encrypted, in a new file under
         * [directory]. The file is deleted if staging fails.
         */
        fun createFromWriter(
            directory: File,
            key: SecretKey,
            control: TransferControl,
            maxBytes: Long = CatalogLimits.MAX_BYTES.toLong(),
            writer: (OutputStream) -> Unit,
        ): StagedCatalog {
            require(maxBytes > 0)
            control.check()
            // Fails with the Portuguese message if the directory neither exists nor can be
            // created.
            require(directory.isDirectory || directory.mkdirs()) {
                "Não foi possível preparar a transferência."
            }
            // A random name keeps concurrent stagings in the same directory from sharing a file.
            val file = File(directory, "transfer-${UUID.randomUUID()}.enc")
            return try {
                DataOutputStream(file.outputStream().buffered()).use { stream ->
                    control.watch(stream).use {
                        // A fresh nonce per file ties every record's AAD to this file alone.
                        val nonce = ByteArray(NONCE_BYTES).also(SecureRandom()::nextBytes)
                        stream.writeInt(MAGIC)
                        stream.write(nonce)
                        val plain = ChunkedOutput(stream, nonce, key, maxBytes, control)
                        try {
                            writer(plain)
                            control.check()
                            // The end record is written only after the writer returns, so a file
                            // whose writer failed has no end record and cannot be read through.
                            plain.finish()
                        } finally {
                            // Wipes the chunk buffer even when the writer throws.
                            plain.clear()
                        }
                    }
                }
                // A cancellation that arrives after the file is complete still throws, and the
                // catch deletes the finished file.
                control.check()
                StagedCatalog(file, key, maxBytes)
            } catch (failure: Throwable) {
                // The partial file is removed first. control.check may then replace the original
                // failure with a cancellation or timeout.
                file.delete()
                control.check()
                throw failure
            }
        }

        /**
         * Non-cancellation failures deliberately cross this storage boundary as
         * one safe message.
         */
        private inline fun <T> safe(control: TransferControl, block: () -> T): T {
            return try {
                control.check()
                // A block that succeeds still fails if cancellation arrived meanwhile, and a
                // stream it opened is closed, as it reaches nobody.
                block().also { result ->
                    try {
                        // A result that implements Closeable, such as the stream from open, is
                        // closed before the late cancellation propagates.
                        control.check()
                    } catch (late: Exception) {
                        (result as? Closeable)?.close()
                        throw late
                    }
                }
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: TransferTimeoutException) {
                throw failure
            } catch (failure: Exception) {
                // Lets a pending cancellation or timeout win over the generic message.
                control.check()
                throw IOException(FAILURE)
            }
        }

        /**
         * The 29 bytes are 4 for the magic, 16 for the nonce, 8 for the index and 1 for the kind.
         * For example, record 3 of kind 0 ends in the bytes 00 00 00 00 00 00 00 03 00.
         */
        internal fun aad(nonce: ByteArray, index: Long, kind: Int): ByteArray =
            ByteBuffer.allocate(29)
                .putInt(MAGIC)
                .put(nonce)
                .putLong(index)
                .put(kind.toByte())
                .array()

        /**
         * Buffers plaintext up to CHUNK bytes and writes each full buffer as a kind 0 record.
         * index numbers the records the same way the reader counts them, and received tracks the
         * bytes accepted against limit.
         */
        private class ChunkedOutput(
            private val output: DataOutputStream,
            private val nonce: ByteArray,
            private val key: SecretKey,
            private val limit: Long,
            private val control: TransferControl,
        ) : OutputStream() {
            private val bytes = ByteArray(CHUNK)
            private var size = 0
            private var index = 0L
            private var received = 0L
            private var closed = false

            override fun write(value: Int) {
                checkWritable(1)
                bytes[size++] = value.toByte()
                if (size == CHUNK) flushChunk()
            }

            override fun write(source: ByteArray, offset: Int, length: Int) {
                require(offset >= 0 && length >= 0 && offset <= source.size - length)
                // The whole length is counted against the limit before any copying, so an
                // over-limit write stores none of its bytes.
                checkWritable(length)
                var from = offset
                var remaining = length
                while (remaining > 0) {
                    control.check()
                    // Copies only what fits in the current chunk. A 100000-byte write into an
                    // empty buffer flushes 65536 bytes and leaves 34464 buffered.
                    val count = minOf(remaining, CHUNK - size)
                    System.arraycopy(source, from, bytes, size, count)
                    size += count
                    from += count
                    remaining -= count
                    if (size == CHUNK) flushChunk()
                }
            }

            private fun checkWritable(count: Int) {
                control.check()
                check(!closed) { "Dados temporários encerrados." }
                // Written as a subtraction to avoid overflow. The message depends on whether the
                // default catalog limit is in force.
                require(count <= limit - received) {
                    if (limit == CatalogLimits.MAX_BYTES.toLong()) {
                        CatalogLimits.SIZE_ERROR
                    } else {
                        "A programação excedeu o limite permitido."
                    }
                }
                received += count
            }

            private fun record(count: Int, kind: Int) {
                control.check()
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                // A new Cipher is initialised without an IV, so each record gets a fresh
                // provider-generated IV. The reader expects that IV to be 12 bytes.
                cipher.init(Cipher.ENCRYPT_MODE, key)
                require(cipher.iv.size == 12)
                cipher.updateAAD(aad(nonce, index++, kind))
                val encrypted = cipher.doFinal(bytes, 0, count)
                output.writeByte(kind)
                // The length written includes the tag, matching the range the reader checks.
                output.writeInt(encrypted.size)
                output.write(cipher.iv)
                output.write(encrypted)
                control.check()
            }

            private fun flushChunk() {
                if (size == 0) return
                record(size, 0)
                // Only the used part of the buffer holds plaintext to wipe.
                bytes.fill(0, 0, size)
                size = 0
            }

            override fun flush() {
                control.check()
                flushChunk()
                output.flush()
            }

            // Flushes buffered data but writes no end record, so the file still needs finish.
            override fun close() {
                if (!closed) {
                    flush()
                    closed = true
                }
            }

            // Writes the last partial chunk, then the empty kind 1 record, which must be the final
            // record in the file.
            fun finish() {
                control.check()
                flushChunk()
                record(0, 1)
                output.flush()
                closed = true
            }

            fun clear() {
                bytes.fill(0)
            }
        }
    }
}
