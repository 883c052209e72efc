/*
 * Downloads or reads an XMLTV programme guide and passes each usable programme to a callback,
 * returning how many were delivered. fetch makes HTTP requests, follows at most three same-origin
 * redirects and hands the body to readFeed. readFeed caps raw and decompressed byte counts,
 * detects gzip from the magic bytes, picks a charset, strips one inert tv DOCTYPE, and screens the
 * text through XmlSegments before a pull parser with DOCTYPE processing off reads it. A
 * TransferControl is consulted throughout and receives progress, and safe turns every other
 * exception into one IllegalArgumentException carrying FAILURE.
 */
package br.com.bravitro.data

import android.util.Xml

import java.io.BufferedInputStream
import java.io.CharArrayReader
import java.io.FilterInputStream
import java.io.FilterReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.PushbackInputStream
import java.io.Reader
import java.net.HttpURLConnection
import java.net.URI
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.zip.GZIPInputStream

import kotlin.text.Charsets

import org.xmlpull.v1.XmlPullParser

object EpgXmlTv {
    private const val FAILURE = "Não foi possível atualizar a programação. Confira a fonte e tente novamente."
    private const val MAX_TITLE = 300
    private const val MAX_DESCRIPTION = 4000
    private const val HOUR_MS = 60 * 60 * 1000L
    private const val MAX_SEGMENT = 64 * 1024

    /**
     * Caps for one read: raw bytes before decompression, bytes after decompression, and programme
     * elements seen, kept or not. totalTimeoutMs is only used by the parse overload that builds
     * its own TransferControl.
     */
    data class Limits(
        val compressedBytes: Long = 64L * 1024L * 1024L,
        val expandedBytes: Long = 256L * 1024L * 1024L,
        val programmes: Int = 2_000_000,
        val totalTimeoutMs: Long = 10 * 60 * 1000L
    )

    /**
     * Creates a TransferControl, runs the full fetch with it, and closes it through use on success
     * or failure.
     */
    fun fetch(
        url: String,
        consume: (EpgProgramme) -> Unit
    ): Int = TransferControl().use { control -> fetch(url, control, consume) }

    /**
     * Each pass opens one connection. A redirect status replaces current and moves to the next
     * pass, a 2xx status returns the parsed count out of safe, and any other status fails.
     * Example: 301, then 302, then 200 uses three of the four passes.
     */
    fun fetch(
        url: String,
        control: TransferControl,
        consume: (EpgProgramme) -> Unit
    ): Int = safe(control) {
        val limits = Limits()
        control.progress("Baixando programação")
        var current = sourceUri(url)
        // Every redirect target must match this scheme, host and effective port, so a redirect
        // from http to https is rejected.
        val origin = origin(current)
        // redirectIndex 0 to 2 may redirect. A redirect at index 3 fails require.
        repeat(4) { redirectIndex ->
            control.check()
            val connection = current.toURL().openConnection() as HttpURLConnection
            // Registers disconnect with the control; the returned handle is closed in finally next
            // to the disconnect.
            val watch = control.watch { connection.disconnect() }
            try {
                // Redirects are followed by hand so each Location passes sourceUri and the origin
                // check.
                connection.instanceFollowRedirects = false
                connection.useCaches = false
                connection.connectTimeout = 15_000
                connection.readTimeout = 20_000
                connection.setRequestProperty("Accept", "application/xml, text/xml;q=0.9")
                // Compression is detected later from the body's first two bytes, not from a
                // response header.
                connection.setRequestProperty("Accept-Encoding", "gzip")
                connection.setRequestProperty("User-Agent", "BraviTro/0.3")

                val code = connection.responseCode
                control.check()
                if (code in setOf(301, 302, 303, 307, 308)) {
                    require(redirectIndex < 3)
                    val location = connection.getHeaderField("Location") ?: error("redirect")
                    // Location may be relative, so it is resolved against the current URL and then
                    // validated again.
                    val next = sourceUri(current.resolve(location).toString())
                    require(origin(next) == origin)
                    current = next
                    // Ends only this pass; finally disconnects, and the next pass requests the new
                    // current.
                    return@repeat
                }
                require(code in 200..299)
                // A declared length that is negative or above compressedBytes fails before any
                // body is read. A missing or non-numeric header is ignored, and LimitedInput still
                // enforces the cap while reading.
                connection.getHeaderField("Content-Length")?.toLongOrNull()?.let {
                    require(it in 0..limits.compressedBytes)
                }
                // Same header again, now as the progress total; null when absent or non-numeric.
                val totalLength = connection.getHeaderField("Content-Length")?.toLongOrNull()
                return@safe readFeed(
                    connection.inputStream,
                    now = System.currentTimeMillis(),
                    limits = limits,
                    control = control,
                    totalBytes = totalLength,
                    consume = consume
                )
            } finally {
                connection.disconnect()
                watch.close()
            }
        }
        // Any exit from the loop without a return ends here, and safe turns this into FAILURE.
        error("redirect")
    }

    /**
     * Entry point without networking; the control gets its time limit from limits.totalTimeoutMs.
     */
    internal fun parse(
        input: InputStream,
        nowMs: Long,
        limits: Limits = Limits(),
        consume: (EpgProgramme) -> Unit
    ): Int = TransferControl(limits.totalTimeoutMs).use { control ->
        parse(input, nowMs, control, limits, consume)
    }

    /**
     * totalBytes is null here, so progress reports carry no known total.
     */
    internal fun parse(
        input: InputStream,
        nowMs: Long,
        control: TransferControl,
        limits: Limits = Limits(),
        consume: (EpgProgramme) -> Unit
    ): Int = safe(control) {
        readFeed(input, nowMs, limits, control, totalBytes = null, consume = consume)
    }

    /**
     * A fresh Dates per call, because Dates reuses one mutable calendar.
     */
    internal fun parseTime(value: String): Long? = Dates().parse(value)

    /**
     * Returns the number of programmes handed to consume, not the number of programme elements.
     * Stream chain: input, compressed-byte cap with progress, buffer, two-byte pushback, optional
     * gzip, expanded-byte cap, charset reader, DOCTYPE strip, XmlSegments, parser.
     */
    private fun readFeed(
        input: InputStream,
        now: Long,
        limits: Limits,
        control: TransferControl,
        totalBytes: Long?,
        consume: (EpgProgramme) -> Unit
    ): Int {
        require(limits.compressedBytes > 0 && limits.expandedBytes > 0 && limits.programmes > 0)
        val stopTransfer = control.watch(input)
        try {
            val progress = FeedProgress(control, totalBytes)
            progress.report(force = true)
            // The pushback of two lets the gzip magic be peeked and then returned to the stream.
            val compressed = PushbackInputStream(
                BufferedInputStream(LimitedInput(
                    input,
                    limits.compressedBytes,
                    control,
                    onAccepted = progress::received
                )),
                2
            )
            // Bytes are unread in reverse, second then first, so the next read yields the first
            // byte again. A stream of zero or one byte unreads only what it got and is never
            // treated as gzip.
            val first = compressed.read()
            val second = compressed.read()
            if (second >= 0) compressed.unread(second)
            if (first >= 0) compressed.unread(first)
            val decoded = if (first == 0x1f && second == 0x8b) {
                GZIPInputStream(compressed)
            } else compressed
            // This cap counts decompressed bytes, and it also applies when the body was not
            // compressed.
            return LimitedInput(decoded, limits.expandedBytes, control).use { expanded ->
                val source = XmlSegments(withoutInertDoctype(xmlReader(expanded)), control)
                val parser = Xml.newPullParser()
                // DOCTYPE processing is turned off and checked, and validation is checked off. A
                // DOCTYPE that survives reaches the loop as a DOCDECL token and is rejected there.
                parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-docdecl", false)
                require(!parser.getFeature("http://xmlpull.org/v1/doc/features.html#process-docdecl"))
                require(!parser.getFeature("http://xmlpull.org/v1/doc/features.html#validation"))
                parser.setInput(source)
                // sawTv is set when the root opens and sawRoot when it closes. After sawRoot, any
                // further start tag fails.
                var sawTv = false
                var sawRoot = false
                var count = 0
                var imported = 0
                var channel: String? = null
                var start: Long? = null
                var stop: Long? = null
                var title: String? = null
                var description: String? = null
                // -1 means not inside a programme, or not collecting a title or desc.
                var programDepth = -1
                var field: String? = null
                var fieldDepth = -1
                var text = StringBuilder()
                val dates = Dates()
                // A programme is kept when it ends after from and begins no later than until.
                // Example: with now 0, from is -21,600,000 ms and until is 259,200,000 ms.
                val from = now - 6 * HOUR_MS
                val until = now + 72 * HOUR_MS
                // nextToken rather than next, so entity references, comments, processing
                // instructions and DOCTYPE arrive as their own tokens.
                while (true) {
                    control.check()
                    when (parser.nextToken()) {
                    XmlPullParser.START_TAG -> {
                        // Nesting deeper than 32 fails, and so does any element after the root has
                        // closed.
                        require(parser.depth <= 32 && !sawRoot)
                        when {
                            parser.depth == 1 -> {
                                require(!sawTv && parser.name == "tv")
                                // The root must be an unprefixed tv with no namespace.
                                require(parser.namespace.orEmpty().isEmpty())
                                sawTv = true
                            }
                            else -> {
                                require(sawTv)
                                when {
                                    // Only direct children of tv named programme are counted.
                                    // Discarded ones count too, so the programmes limit bounds all
                                    // of them.
                                    parser.depth == 2 && parser.name == "programme" -> {
                                        count++
                                        require(count <= limits.programmes)
                                        programDepth = parser.depth
                                        // A blank channel, or one longer than 240 characters,
                                        // becomes null and causes the programme to be dropped.
                                        channel = parser.getAttributeValue(null, "channel")
                                            ?.takeIf { it.isNotBlank() && it.length <= 240 }
                                        // An unparseable or missing start or stop becomes null,
                                        // which also drops the programme.
                                        start = dates.parse(parser.getAttributeValue(null, "start"))
                                        stop = dates.parse(parser.getAttributeValue(null, "stop"))
                                        title = null
                                        description = null
                                    }
                                    // Only a title or desc directly under programme starts
                                    // collection. Text of elements nested inside it is still
                                    // appended, because field stays set.
                                    programDepth > 0 && parser.depth == programDepth + 1 &&
                                        parser.name in setOf("title", "desc") -> {
                                        field = parser.name
                                        fieldDepth = parser.depth
                                        text.setLength(0)
                                    }
                                }
                            }
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        // Only the first title and the first desc are kept. Later ones are
                        // collected into text and then ignored.
                        if (parser.depth == fieldDepth && parser.name == field) {
                            if (field == "title" && title == null) {
                                title = cleaned(text.toString(), MAX_TITLE)
                            }
                            if (field == "desc" && description == null) {
                                description = cleaned(text.toString(), MAX_DESCRIPTION)
                            }
                            field = null
                            fieldDepth = -1
                        }
                        if (parser.depth == programDepth && parser.name == "programme") {
                            // The vars are copied into local vals so the null checks below
                            // smart-cast.
                            val begin = start
                            val end = stop
                            val channel = channel
                            val title = title
                            // end must be strictly after begin, so programmes with zero or
                            // negative length are dropped.
                            if (channel != null && title != null && begin != null && end != null &&
                                end > begin && end > from && begin <= until
                            ) {
                                consume(EpgProgramme(channel, title, description, begin, end))
                                control.check()
                                imported++
                            }
                            // Reported for every programme element, whether kept or not.
                            progress.parsed(count)
                            programDepth = -1
                            field = null
                        }
                        // The closing tag at depth 1 must be tv.
                        if (parser.depth == 1) {
                            require(parser.name == "tv")
                            sawRoot = true
                        }
                    }
                    // Field text is capped while it is collected. Text outside the root must be
                    // blank, and other text outside a field is ignored.
                    XmlPullParser.TEXT, XmlPullParser.CDSECT, XmlPullParser.IGNORABLE_WHITESPACE -> {
                        if (field != null) {
                            text.appendIfBelow(parser.text, if (field == "title") MAX_TITLE else MAX_DESCRIPTION)
                        } else if (parser.depth == 0) {
                            require(parser.text.orEmpty().isBlank())
                        }
                    }
                    XmlPullParser.ENTITY_REF -> {
                        // Only the five predefined entities and numeric character references are
                        // allowed; any other name fails. The parser's replacement text is what
                        // gets appended.
                        require(parser.name in setOf("amp", "lt", "gt", "apos", "quot") || parser.name?.startsWith("#") == true)
                        if (field != null) {
                            text.appendIfBelow(parser.text, if (field == "title") MAX_TITLE else MAX_DESCRIPTION)
                        }
                    }
                    XmlPullParser.END_DOCUMENT -> {
                        // End of document is valid only after the root has opened and closed.
                        require(sawTv && sawRoot)
                        break
                    }
                    XmlPullParser.START_DOCUMENT,
                    XmlPullParser.PROCESSING_INSTRUCTION,
                    XmlPullParser.COMMENT -> Unit
                    // A DOCTYPE token fails, and so does any token type not listed above.
                    XmlPullParser.DOCDECL -> error("declaration")
                    else -> require(false)
                    }
                }
                // A forced final report so the last byte and programme totals are delivered.
                progress.report(force = true)
                imported
            }
        } finally {
            // Releases the watch and closes input. A close failure is swallowed so any earlier
            // exception is the one thrown.
            stopTransfer.close()
            runCatching { input.close() }
        }
    }

    /**
     * Appends only the remaining room, and nothing for null. Example: length 298 with maximum 300
     * appends the first two characters.
     */
    private fun StringBuilder.appendIfBelow(value: String?, maximum: Int) {
        if (length < maximum) append(value.orEmpty().take(maximum - length))
    }

    /**
     * Replaces anything shaped like a tag with a space, replaces http and https URLs up to the
     * next whitespace with a fixed placeholder, drops control characters except newline and tab,
     * then trims and truncates. A blank result becomes null, so a title made only of markup drops
     * the programme. Example: "<b>News</b>" gives " News ", then "News".
     */
    private fun cleaned(value: String, maximum: Int): String? {
        val withoutTags = value.replace(Regex("<[^>]*>"), " ")
        val withoutUrls = withoutTags.replace(Regex("(?i)https?://\\S+"), "[endereço omitido]")
        val safe = withoutUrls
            .replace(Regex("[\\p{Cc}&&[^\\n\\t]]"), "")
            .trim()
            .take(maximum)
        return safe.ifBlank { null }
    }

    /**
     * Rejects strings over 16,384 characters or containing whitespace or control characters,
     * schemes other than http or https, a missing host, user info, a fragment, and ports outside 1
     * to 65,535. A malformed URI throws from the constructor, and safe converts that too.
     */
    private fun sourceUri(value: String): URI {
        require(value.length <= 16_384 && value.none { it.isISOControl() || it.isWhitespace() })
        val uri = URI(value)
        require(uri.scheme?.lowercase(Locale.ROOT) in setOf("http", "https"))
        require(!uri.host.isNullOrBlank())
        require(uri.rawUserInfo == null && uri.rawFragment == null)
        require(uri.port == -1 || uri.port in 1..65_535)
        return uri
    }

    private fun origin(uri: URI): Triple<String, String, Int> {
        val scheme = uri.scheme.lowercase(Locale.ROOT)
        val host = uri.host.lowercase(Locale.ROOT)
        val port = if (uri.port >= 0) uri.port else if (scheme == "https") 443 else 80
        return Triple(scheme, host, port)
    }

    /**
     * Peeks up to 512 bytes to choose the charset. A BOM sets an offset that skips it, and UTF-16
     * without a BOM is recognised from the zero byte next to '<'. Otherwise the prefix is read as
     * ISO-8859-1 to find an encoding declaration; only UTF-8, ASCII and Latin-1 names pass, and
     * UTF-8 is the default. Example: FF FE gives UTF-16LE with offset 2.
     */
    private fun xmlReader(input: InputStream): Reader {
        val buffered = PushbackInputStream(BufferedInputStream(input), 512)
        val prefix = ByteArray(512)
        var size = 0
        // Loops because a single read may return fewer bytes than asked.
        while (size < prefix.size) {
            val read = buffered.read(prefix, size, prefix.size - size)
            if (read < 0) break
            size += read
        }
        fun byte(index: Int) = if (index < size) prefix[index].toInt() and 0xFF else -1
        val (charset, offset) = when {
            byte(0) == 0xef && byte(1) == 0xbb && byte(2) == 0xbf -> "UTF-8" to 3
            byte(0) == 0xff && byte(1) == 0xfe -> "UTF-16LE" to 2
            byte(0) == 0xfe && byte(1) == 0xff -> "UTF-16BE" to 2
            byte(0) == 0x00 && byte(1) == 0x3c -> "UTF-16BE" to 0
            byte(0) == 0x3c && byte(1) == 0x00 -> "UTF-16LE" to 0
            else -> {
                val start = String(prefix, 0, size, Charsets.ISO_8859_1)
                val declared = Regex("^\\s*<\\?xml\\s[^?]*encoding\\s*=\\s*[\"']([^\"']+)[\"']")
                    .find(start)?.groupValues?.get(1)?.uppercase(Locale.ROOT)
                require(declared in setOf(null, "UTF-8", "UTF8", "US-ASCII", "ASCII", "ISO-8859-1", "ISO_8859-1"))
                (declared ?: "UTF-8") to 0
            }
        }
        // Puts back everything after the BOM; the pushback capacity of 512 equals the prefix size,
        // so it always fits. With REPORT, malformed or unmappable input throws instead of being
        // replaced.
        buffered.unread(prefix, offset, size - offset)
        return InputStreamReader(
            buffered,
            Charset.forName(charset).newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
        )
    }

    /**
     * Buffers up to 16K characters and removes a `<!DOCTYPE tv SYSTEM "...">` that has no internal
     * subset. It is removed only when preceded by nothing but whitespace, processing instructions
     * or comments, after an optional BOM character. Any other DOCTYPE stays in place and is later
     * rejected by XmlSegments. The buffered text is then joined back in front of the rest of the
     * reader.
     */
    private fun withoutInertDoctype(reader: Reader): Reader {
        val buffer = CharArray(16 * 1024)
        var size = 0
        while (size < buffer.size) {
            val read = reader.read(buffer, size, buffer.size - size)
            if (read < 0) break
            size += read
        }
        val prefix = String(buffer, 0, size)
        val match = Regex("<!DOCTYPE[ \\t\\r\\n]+tv[ \\t\\r\\n]+SYSTEM[ \\t\\r\\n]+(?:\"[^\"<>\\[\\]]{1,2048}\"|'[^'<>\\[\\]]{1,2048}')[ \\t\\r\\n]*>")
            .find(prefix)
        val before = match?.let { prefix.substring(0, it.range.first).removePrefix("\uFEFF") }
        // (?s) lets comments and processing instructions in front of the DOCTYPE span several
        // lines.
        val safePrefix = if (match != null && before?.matches(Regex("(?s)(?:\\s+|<\\?.*?\\?>|<!--.*?-->)*")) == true) {
            prefix.removeRange(match.range)
        } else prefix
        return JoinedReader(CharArrayReader(safePrefix.toCharArray()), reader)
    }

    /**
     * Checks control before and after the block. Cancellation and timeout exceptions pass through
     * unchanged. Any other Exception, after one more check, becomes
     * IllegalArgumentException(FAILURE) without its cause. Throwables that are not Exception are
     * not caught.
     */
    private fun <T> safe(control: TransferControl, block: () -> T): T = try {
        control.check()
        block().also { control.check() }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (timeout: TransferTimeoutException) {
        throw timeout
    } catch (e: Exception) {
        control.check()
        throw IllegalArgumentException(FAILURE)
    }

    /**
     * Reads from first until it ends, then switches to rest for good.
     */
    private class JoinedReader(
        private val first: Reader,
        private val rest: Reader
    ) : Reader() {
        private var prefix = true

        /**
         * Each call reads from only one reader, so the call that crosses the boundary returns just
         * the prefix's remaining characters.
         */
        override fun read(buffer: CharArray, offset: Int, length: Int): Int {
            if (prefix) {
                val read = first.read(buffer, offset, length)
                if (read >= 0) return read
                prefix = false
            }
            return rest.read(buffer, offset, length)
        }

        /**
         * rest is closed even if closing first throws.
         */
        override fun close() {
            try {
                first.close()
            } finally {
                rest.close()
            }
        }
    }

    /**
     * One strict UTC calendar, cleared before each use.
     */
    private class Dates {
        private val calendar = GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.ROOT).apply {
            isLenient = false
        }

        /**
         * Accepts 8, 10, 12 or 14 digits (date, then hour, minute, second), with an optional zone
         * of Z, UTC, GMT, ±HHMM or ±HH:MM. Any failure, including the strict calendar rejecting an
         * out-of-range field, returns null. Example: "-05:00" becomes "-0500", the offset is -300,
         * and 18,000,000 ms are added.
         */
        fun parse(value: String?): Long? = try {
            val text = value?.trim() ?: return null
            if (text.length > 64) null else {
                // limit 3 lets a third token show up so the next require rejects it.
                val parts = text.split(Regex("\\s+"), limit = 3)
                require(parts.size <= 2)
                val core = parts[0]
                // With only 8 digits the time is 00:00:00.
                require(core.length in setOf(8, 10, 12, 14) && core.all { it in '0'..'9' })
                val zoneText = parts.getOrNull(1)?.uppercase(Locale.ROOT) ?: "UTC"
                val offset = when (zoneText) {
                    "Z", "UTC", "GMT" -> 0
                    else -> {
                        val compact = zoneText.replace(":", "")
                        require(compact.matches(Regex("[+-][0-9]{4}")))
                        // hours must be at most 23 and minutes at most 59, so an offset is at most
                        // ±23:59.
                        val hours = compact.substring(1, 3).toInt()
                        val minutes = compact.substring(3, 5).toInt()
                        require(hours <= 23 && minutes <= 59)
                        (hours * 60 + minutes) * if (compact[0] == '-') -1 else 1
                    }
                }
                // Fields beyond the length of core read as 0.
                fun part(offset: Int, length: Int) = if (core.length >= offset + length) {
                    core.substring(offset, offset + length).toInt()
                } else 0
                calendar.clear()
                calendar.set(
                    part(0, 4), part(4, 2) - 1, part(6, 2),
                    part(8, 2), part(10, 2), part(12, 2)
                )
                // Subtracting the offset turns local wall time into a UTC instant.
                calendar.timeInMillis - offset * 60_000L
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Counts the bytes actually returned by the wrapped stream and fails once the running total
     * exceeds limit, so a stream of exactly limit bytes passes. onAccepted receives the running
     * total.
     */
    private class LimitedInput(
        input: InputStream,
        private val limit: Long,
        private val control: TransferControl,
        private val onAccepted: ((Long) -> Unit)? = null
    ) : FilterInputStream(input) {
        private var bytes = 0L

        override fun read(): Int {
            control.check()
            val value = `in`.read()
            control.check()
            if (value >= 0) account(1)
            return value
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            control.check()
            val read = `in`.read(buffer, offset, length)
            control.check()
            // End of stream (-1) and empty reads are not counted.
            if (read > 0) account(read)
            return read
        }

        private fun account(count: Int) {
            bytes += count.toLong()
            require(bytes <= limit)
            onAccepted?.invoke(bytes)
            control.check()
        }
    }

    /**
     * Throttles progress. A report goes out when forced, after 128 KiB more bytes, after 256 more
     * programmes, or 250 ms after the last report, and timing is only checked when a call arrives.
     * Example: received(140,000) after a report at 0 bytes reports, since 140,000 ≥ 131,072.
     */
    private class FeedProgress(private val control: TransferControl, private val totalBytes: Long?) {
        private var bytes = 0L
        private var programmes = 0
        private var lastBytes = 0L
        private var lastProgrammes = 0
        private var lastTimeNs = System.nanoTime()

        fun received(total: Long) {
            bytes = total
            report()
        }

        fun parsed(total: Int) {
            programmes = total
            report()
        }

        fun report(force: Boolean = false) {
            val now = System.nanoTime()
            if (force || bytes - lastBytes >= 128 * 1024 || programmes - lastProgrammes >= 256 ||
                now - lastTimeNs >= 250_000_000L
            ) {
                control.progress("Lendo programação", bytes, programmes, totalBytes)
                lastBytes = bytes
                lastProgrammes = programmes
                lastTimeNs = now
            }
        }
    }

    /**
     * Limita o tamanho de cada segmento de texto ou marcação e rejeita declarações `<!...>`
     * que não sejam comentários ou CDATA antes que cheguem ao parser.  O DOCTYPE inerte de EPG
     * já foi removido por [withoutInertDoctype].
     */
    private class XmlSegments(reader: Reader, private val control: TransferControl) : FilterReader(reader) {
        /**
         * Characters in the current segment. It is set to 1 at '<' and to 0 when markup ends, so a
         * run of plain text longer than MAX_SEGMENT fails as well.
         */
        private var count = 0
        private var mode = 0 // 0=conteúdo, 1=início de marcação, 2=tag, 3=comentário, 4=CDATA, 5=PI
        /**
         * An open attribute quote, so a '>' inside a quoted value does not end the tag.
         */
        private var quote: Char? = null
        /**
         * Keeps the last ten characters at most, enough to match "<![CDATA[" and the closing
         * markers.
         */
        private val tail = StringBuilder()

        override fun read(): Int {
            control.check()
            val value = super.read()
            control.check()
            if (value >= 0) inspect(value.toChar())
            return value
        }

        /**
         * Every character returned is inspected before the caller sees the read result.
         */
        override fun read(buffer: CharArray, offset: Int, length: Int): Int {
            control.check()
            val read = `in`.read(buffer, offset, length)
            control.check()
            if (read > 0) for (index in offset until offset + read) inspect(buffer[index])
            return read
        }

        /**
         * Classifies markup from its first characters. "<a" and "</" become tags, "<?" a
         * processing instruction, and "<!-" waits for more. Anything else after "<!", such as
         * "<!D", fails.
         */
        private fun inspect(character: Char) {
            count++
            require(count <= MAX_SEGMENT)
            if (mode == 0) {
                if (character == '<') {
                    mode = 1
                    count = 1
                    tail.setLength(0)
                    tail.append(character)
                }
                return
            }
            tail.append(character)
            // Trimming is harmless because mode 1 settles within nine characters.
            if (tail.length > 10) tail.deleteCharAt(0)
            when (mode) {
                1 -> {
                    val head = tail.toString()
                    when {
                        head == "<!--" -> mode = 3
                        head == "<![CDATA[" -> mode = 4
                        head == "<?" -> mode = 5
                        head.length >= 2 && head[1] != '!' -> { mode = 2; tag(character) }
                        "<!--".startsWith(head) || "<![CDATA[".startsWith(head) -> Unit
                        else -> error("declaration")
                    }
                }
                2 -> tag(character)
                3 -> if (tail.endsWith("-->")) done()
                4 -> if (tail.endsWith("]]>")) done()
                5 -> if (tail.endsWith("?>")) done()
            }
        }

        /**
         * Quotes toggle only outside other quotes, and '>' ends the tag only when no quote is
         * open.
         */
        private fun tag(character: Char) {
            if (quote != null) {
                if (quote == character) quote = null
            } else when (character) {
                '"', '\'' -> quote = character
                '>' -> done()
            }
        }

        /**
         * Returns to content mode and restarts the segment count.
         */
        private fun done() {
            mode = 0
            count = 0
            tail.setLength(0)
            quote = null
        }
    }
}
