/*
 * Turns pasted catalog text into a URL string or null. It rejects oversized input, trims it, and
 * peels up to four wrapper layers of angle brackets, quotes, backticks or Markdown links. It then
 * rejects embedded whitespace or control characters, unescapes ampersands and returns whatever
 * M3uParser.safeHttpUrl gives for the result.
 */
package br.com.bravitro.data

object CatalogUrlInput {
    const val MAX_INPUT_CHARS = 16 * 1024
    const val MAX_INPUT_BYTES = 16 * 1024

    fun normalize(raw: String): String? {
        if (raw.length > MAX_INPUT_CHARS) return null
        // The byte check is separate because multi-byte characters can exceed 16 KiB of UTF-8
        // while staying under the character limit.
        if (raw.toByteArray(Charsets.UTF_8).size > MAX_INPUT_BYTES) return null

        var value = raw.trim()
        if (value.isEmpty()) return null

        // Four passes handle nested wrappers such as a quoted <url>. A pass that finds no wrapper
        // leaves the value unchanged, and a malformed wrapper aborts with null.
        repeat(4) {
            val unwrapped = unwrap(value) ?: return null
            if (unwrapped != value) value = unwrapped
        }

        if (value.any { it.isWhitespace() || it.isISOControl() }) return null
        // Restores '&' escaped as \& or HTML &amp;.
        value = value.replace("\\&", "&").replace("&amp;", "&")
        return M3uParser.safeHttpUrl(value)
    }

    // Strips one layer of <...>, quotes, backticks or a Markdown link [text](url); null if malformed.
    private fun unwrap(value: String): String? = when {
        value.length >= 2 && value.first() == '<' && value.last() == '>' ->
            value.substring(1, value.lastIndex)
        value.length >= 2 && value.first().let {
            it == '\'' || it == '"' || it == '`'
        } && value.last() == value.first() -> {
            val quote = value.first()
            // Double backticks, as in ``url``, are rejected rather than stripped.
            if (quote == '`' && (value.startsWith("``") || value.endsWith("``"))) {
                null
            } else {
                value.substring(1, value.lastIndex)
            }
        }
        value.startsWith('[') -> {
            val delimiter = value.indexOf("](")
            if (delimiter < 1 || value.substring(1, delimiter).contains(']')) {
                null
            } else {
                var depth = 1
                var end: Int? = null
                for (index in delimiter + 2 until value.length) {
                    when (value[index]) {
                        '(' -> depth++
                        ')' -> {
                            depth--
                            if (depth == 0) {
                                end = index
                                break
                            }
                        }
                    }
                }
                val close = end ?: return null
                if (close != value.lastIndex) null else value.substring(delimiter + 2, close)
            }
        }
        else -> value
    }
}
