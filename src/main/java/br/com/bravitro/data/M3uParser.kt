/*
 * Parses M3U catalogue text into StreamItem records, reading it through a bounded line reader that
 * caps line length and total UTF-8 size. The first non-blank line must be the #EXTM3U header, and
 * any known HLS media-playlist tag later aborts the scan. An #EXTINF line sets pending metadata
 * and an #EXTGRP line sets a pending group; the next non-comment line is resolved as an http or
 * https URL, and if it is valid it is combined with that pending state into an item passed to a
 * consumer. The pending state is then cleared. Item ids are the SHA-256 hex of the resolved URL,
 * so parse keeps one item per URL while scan hands over every item.
 */
package br.com.bravitro.data

import java.io.IOException
import java.io.Reader
import java.io.StringReader
import java.net.URI
import java.security.MessageDigest

object M3uParser {

    /**
     * Matches #EXTM3U in any case only when whitespace or the line end follows it, so "#EXTM3UX"
     * is rejected; lines are trimmed before the test.
     */
    private val header = Regex("""(?i)^#EXTM3U(?:\s|$)""")
    /**
     * Compared with the uppercased tag text before the first colon; a match means the input is an
     * HLS playlist, not a channel catalogue.
     */
    private val hlsDirectives = setOf(
        "#EXT-X-STREAM-INF", "#EXT-X-I-FRAME-STREAM-INF", "#EXT-X-MEDIA",
        "#EXT-X-TARGETDURATION", "#EXT-X-MEDIA-SEQUENCE", "#EXT-X-DISCONTINUITY-SEQUENCE",
        "#EXT-X-PLAYLIST-TYPE", "#EXT-X-I-FRAMES-ONLY", "#EXT-X-ENDLIST", "#EXT-X-PART",
        "#EXT-X-PART-INF", "#EXT-X-MAP", "#EXT-X-BYTERANGE", "#EXT-X-DISCONTINUITY",
        "#EXT-X-GAP", "#EXT-X-KEY", "#EXT-X-PROGRAM-DATE-TIME", "#EXT-X-DATERANGE",
        "#EXT-X-PRELOAD-HINT", "#EXT-X-SERVER-CONTROL", "#EXT-X-SKIP", "#EXT-X-RENDITION-REPORT"
    )

    /**
     * Items are keyed by id, so a later entry with the same resolved URL replaces the earlier one
     * but keeps the earlier position in the returned list.
     */
    fun parse(text: String, baseUrl: String? = null): List<StreamItem> {
        val result = linkedMapOf<String, StreamItem>()
        // The untitled fallback uses the number of distinct items so far plus one, so duplicate
        // URLs do not advance "Canal N".
        scanItems(StringReader(text), baseUrl, { result.size + 1 }) { result[it.id] = it }
        return result.values.toList()
    }

    /**
     * Streams items without deduplication and returns how many were emitted; the third emitted
     * item, if untitled, becomes "Canal 3".
     */
    fun scan(reader: Reader, baseUrl: String? = null, consume: (StreamItem) -> Unit): Int =
        scanItems(reader, baseUrl, { it + 1 }, consume)

    // fallbackNumber receives the count of items emitted so far and yields the number for an untitled item.
    private fun scanItems(
        reader: Reader,
        baseUrl: String?,
        fallbackNumber: (Int) -> Int,
        consume: (StreamItem) -> Unit
    ): Int {
        val lines = BoundedLines(reader)
        var firstLine = true
        var sawHeader = false
        var emitted = 0
        // metadata and externalGroup are pending state that belongs only to the next URL line.
        var metadata: Metadata? = null
        var externalGroup: String? = null
        var catalogueEpg: String? = null
        while (true) {
            var line = lines.nextLine() ?: break
            if (firstLine) {
                // The BOM is stripped only from the first physical line, even if that line turns
                // out to be blank.
                line = line.removePrefix("\uFEFF")
                firstLine = false
            }
            line = line.trim()
            if (line.isEmpty()) continue
            if (!sawHeader) {
                if (!header.containsMatchIn(line)) throw IllegalArgumentException("O arquivo não é um catálogo M3U válido.")
                // Header attributes supply a catalogue-wide EPG URL that items without their own
                // EPG attribute fall back to.
                catalogueEpg = epgUrl(parseAttributes(line), baseUrl)
                sawHeader = true
                continue
            }
            // Checked before the other cases, so an HLS tag anywhere after the header fails the
            // whole scan, even after scan has already passed items to its consumer.
            if (line.startsWith("#EXT-X-", true) && line.substringBefore(':').trim().uppercase() in hlsDirectives) {
                throw IllegalArgumentException("Este endereço é uma transmissão HLS. Adicione o catálogo M3U com os canais, filmes ou séries.")
            }
            when {
                line.startsWith("#EXTINF:", true) -> {
                    // A new #EXTINF discards any #EXTGRP seen before it, so a group line only
                    // applies when it follows the #EXTINF.
                    metadata = parseMetadata(line.substringAfter(':'))
                    externalGroup = null
                }
                line.startsWith("#EXTGRP:", true) -> externalGroup =
                    line.substringAfter(':').clean()

                // Other comment lines are ignored and leave the pending metadata and group in
                // place.
                line.startsWith('#') -> Unit
                else -> {
                    val info = metadata
                    // Any non-comment line uses up the pending metadata, even when the URL is
                    // rejected and no item is emitted.
                    val url = safeHttpUrl(line, baseUrl)
                    if (url != null) {
                        // Checked before building the item, so exactly MAX_ITEMS items are
                        // accepted and the next valid URL throws.
                        if (emitted >= CatalogLimits.MAX_ITEMS) {
                            throw IllegalArgumentException(CatalogLimits.ITEMS_ERROR)
                        }
                        // Name order: the #EXTINF title after the comma, then tvg-name, then a
                        // numbered fallback.
                        val name = info?.title?.ifBlank { null }
                            ?: info?.attrs?.get("tvg-name")?.clean()?.ifBlank { null }
                                ?: "Canal ${fallbackNumber(emitted)}"
                        // Group order: group-title, then the #EXTGRP value, then "Sem categoria".
                        val group = info?.attrs?.get("group-title")?.clean()?.ifBlank { null }
                            ?: externalGroup?.ifBlank { null } ?: "Sem categoria"
                        val attrs = info?.attrs.orEmpty()
                        val classification = ContentClassifier.classify(name, group, url, attrs)
                        // The id is hashed from the resolved URL, so a relative and an absolute
                        // form that resolve alike share one id.
                        val id = sha256(url)
                        consume(
                            StreamItem(
                                id,
                                name,
                                url,
                                group,
                                classification.first,
                                attrs["tvg-logo"]?.let { safeHttpUrl(it, baseUrl) },
                                classification.second,
                                metadataText(attrs, ItemMetadataLimits.EPG_ID, "tvg-id", "epg-id", "channel-id"),
                                epgUrl(attrs, baseUrl) ?: catalogueEpg,
                                metadataText(
                                    attrs,
                                    ItemMetadataLimits.DESCRIPTION,
                                    "tvg-description",
                                    "description",
                                    "plot",
                                    "synopsis"
                                ),
                                metadataText(attrs, ItemMetadataLimits.CAST, "tvg-cast", "cast", "actors"),
                                metadataText(attrs, ItemMetadataLimits.YEAR, "tvg-year", "year", "release-year"),
                                metadataText(attrs, ItemMetadataLimits.GENRE, "tvg-genre", "genre")
                            )
                        )
                        emitted++
                    }
                    metadata = null
                    externalGroup = null
                }
            }
        }
        // Reached when the input holds only blank lines.
        if (!sawHeader) throw IllegalArgumentException("O arquivo não é um catálogo M3U válido.")
        if (emitted == 0) throw IllegalArgumentException("A lista não contém endereços HTTP ou HTTPS reproduzíveis.")
        return emitted
    }

    fun safeHttpUrl(value: String, baseUrl: String? = null): String? = runCatching {
        val parsed = URI(value.trim())
        val resolved = if (parsed.isAbsolute) parsed else {
            val base = baseUrl ?: return@runCatching null
            URI(base).resolve(parsed)
        }
        val scheme = resolved.scheme.orEmpty().lowercase()
        if (scheme !in setOf("http", "https")) null
        else resolved.host.orEmpty().ifBlank { null }?.let { resolved.toASCIIString() }
    }.getOrNull()

    /**
     * Splits at the first comma outside quotes. In `-1 tvg-name="A, B",Title` the comma inside the
     * quotes is skipped, leaving the attributes before the last comma and "Title" as the title.
     * With no comma, the whole text is attributes and the title is empty.
     */
    private fun parseMetadata(value: String): Metadata {
        var quote: Char? = null
        var escaped = false
        var divider = -1
        for (index in value.indices) {
            val char = value[index]
            when {
                escaped -> escaped = false
                // Backslash escapes are honoured only inside quotes.
                char == '\\' && quote != null -> escaped = true
                quote != null -> if (char == quote) quote = null
                char == '"' || char == '\'' -> quote = char
                char == ',' -> { divider = index; break }
            }
        }
        val attrSection = if (divider < 0) value else value.substring(0, divider)
        return Metadata(
            attrs = parseAttributes(attrSection),
            title = if (divider < 0) "" else value.substring(divider + 1).clean()
        )
    }

    /**
     * Keys are runs of letters, digits, '_' or '-', and they are lowercased. A run with no '='
     * after it, such as the "-1" duration or "EXTM3U", is skipped. A later duplicate key
     * overwrites the earlier one.
     */
    private fun parseAttributes(header: String): Map<String, String> {
        val result = linkedMapOf<String, String>()
        var index = 0
        fun keyChar(char: Char) = char in 'a'..'z' || char in 'A'..'Z' || char in '0'..'9' || char == '_' || char == '-'
        while (index < header.length) {
            if (!keyChar(header[index])) {
                index++
                continue
            }
            val keyStart = index
            while (index < header.length && keyChar(header[index])) index++
            val key = header.substring(keyStart, index).lowercase()
            while (index < header.length && header[index].isWhitespace()) index++
            if (index >= header.length || header[index] != '=') continue
            index++
            while (index < header.length && header[index].isWhitespace()) index++
            if (index >= header.length) break
            val quote = header[index].takeIf { it == '"' || it == '\'' }
            val value = if (quote != null) {
                index++
                val text = StringBuilder()
                var closed = false
                while (index < header.length) {
                    val char = header[index++]
                    if (char == quote) {
                        closed = true
                        break
                    }
                    // A backslash that is the last character is kept as a literal, and the value
                    // then ends unclosed.
                    if (char == '\\' && index < header.length) {
                        // A backslash consumes the next character; only escaped quotes lose the backslash.
                        val escaped = header[index++]
                        if (escaped != '"' && escaped != '\'') text.append('\\')
                        text.append(escaped)
                    } else {
                        text.append(char)
                    }
                }
                // A quoted value with no closing quote is dropped.
                if (!closed) continue
                text.toString()
            } else {
                val start = index
                while (index < header.length && !header[index].isWhitespace()) index++
                header.substring(start, index)
            }
            result[key] = value
        }
        return result
    }

    /**
     * Returns the first key, in the order given, whose value is still non-blank after control
     * characters are removed, it is trimmed and it is cut to limit.
     */
    private fun metadataText(attrs: Map<String, String>, limit: Int, vararg keys: String): String? =
        keys.asSequence()
            .mapNotNull { attrs[it] }
            .map { it.filterNot(Char::isISOControl).trim().take(limit) }
            .firstOrNull { it.isNotBlank() }

    private fun epgUrl(attrs: Map<String, String>, baseUrl: String?): String? =
        sequenceOf("x-tvg-url", "url-tvg", "tvg-url", "epg-url")
            .mapNotNull { attrs[it] }
            .flatMap { it.split(Regex(",(?=https?://)|\\s+(?=https?://)", RegexOption.IGNORE_CASE)).asSequence() }
            .filter { it.length <= ItemMetadataLimits.EPG_URL }
            .mapNotNull { safeHttpUrl(it, baseUrl) }
            .firstOrNull()

    private fun String.clean(): String =
        filterNot(Char::isISOControl).trim().take(240)

    /**
     * Kotlin's toByteArray encodes as UTF-8; the result is 64 lowercase hex characters.
     */
    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

    private data class Metadata(val title: String, val attrs: Map<String, String>)

    // Reads lines while capping line length and the total input size measured in UTF-8 bytes.
    private class BoundedLines(private val reader: Reader) {
        /**
         * Refilled from the reader only once cursor reaches available.
         */
        private val buffer = CharArray(8_192)
        private var available = 0
        private var cursor = 0
        /**
         * Counts every character read, including line breaks and lines that are later skipped.
         */
        private var utf8Bytes = 0L
        /**
         * Set while a high surrogate awaits its partner: a valid pair counts 4 bytes, while a lone
         * surrogate counts 1.
         */
        private var highSurrogate = false
        /**
         * Set after a CR so that an immediately following LF is swallowed, making CRLF a single
         * break.
         */
        private var skipLf = false

        /**
         * Returns the line without its terminator. Null comes only at end of input with no content
         * read, so a trailing terminator does not produce an extra empty line.
         */
        fun nextLine(): String? {
            val line = StringBuilder()
            var hasRead = false
            while (true) {
                val value = nextChar()
                when {
                    value < 0 -> return if (hasRead) line.toString() else null
                    // The flag is cleared by whatever character comes next, so only the character
                    // right after the CR is checked for LF.
                    skipLf.also { skipLf = false } && value == '\n'.code -> continue
                    value == '\r'.code -> { skipLf = true; return line.toString() }
                    value == '\n'.code -> return line.toString()
                    else -> {
                        hasRead = true
                        // Throws when a character would push the line past MAX_LINE_CHARS.
                        if (line.length >= CatalogLimits.MAX_LINE_CHARS) throw IllegalArgumentException(CatalogLimits.LINE_ERROR)
                        line.append(value.toChar())
                    }
                }
            }
        }

        private fun nextChar(): Int {
            if (cursor >= available) {
                // A read failure is reported as IllegalArgumentException, like the other parse
                // errors.
                available = try { reader.read(buffer) }
                catch (e: IOException) { throw IllegalArgumentException("Não foi possível ler o catálogo M3U.") }
                cursor = 0
                // A read that returns zero characters is simply retried.
                if (available == 0) return nextChar()
                if (available < 0) {
                    // A high surrogate still pending at end of input is counted as one byte.
                    if (highSurrogate) addBytes(1)
                    highSurrogate = false
                    return -1
                }
            }
            val char = buffer[cursor++]
            if (highSurrogate) {
                highSurrogate = false
                if (char.isLowSurrogate()) {
                    addBytes(4)
                    return char.code
                }
                addBytes(1)
            }
            when {
                char.isHighSurrogate() -> highSurrogate = true
                char.isLowSurrogate() -> addBytes(1)
                // ASCII counts 1 byte, up to 0x7FF counts 2 (for example 'ã', 0xE3), and the rest
                // count 3.
                char.code <= 0x7F -> addBytes(1)
                char.code <= 0x7FF -> addBytes(2)
                else -> addBytes(3)
            }
            return char.code
        }

        private fun addBytes(count: Int) {
            utf8Bytes += count
            // Throws only once the total goes over MAX_BYTES, so input of exactly MAX_BYTES is
            // accepted.
            if (utf8Bytes > CatalogLimits.MAX_BYTES) throw IllegalArgumentException(CatalogLimits.SIZE_ERROR)
        }
    }
}
