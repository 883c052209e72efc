/*
 * Derives a stable grouping key, a display title and season and episode numbers for series stream
 * items. fromTitle finds the first season/episode marker in the title, keeps the text before it as
 * the show name, and hashes that name's normalized form. from returns null for non-series items;
 * otherwise it calls fromTitle and replaces the key with a hash of that key plus the URL origin,
 * group and year. The same title therefore gets different keys under different origins, groups or
 * years.
 */
package br.com.bravitro.data

import java.net.URI
import java.security.MessageDigest
import java.text.Normalizer
import java.util.Locale

data class SeriesIdentity(
    val key: String,
    val title: String,
    val season: Int?,
    val episode: Int?,
) {
    companion object {
        /**
         * Matches either "S02E05" style (groups 1 and 2) or "3x07" style (groups 3 and 4), so
         * exactly one pair is filled.
         */
        private val marker = Regex("""(?i)(?:\b[ST](\d{1,3})[ ._-]*E(\d{1,4})\b|\b(\d{1,2})x(\d{1,4})\b)""")
        private val spaces = Regex("""\s+""")
        private val marks = Regex("""\p{M}+""")

        fun from(item: StreamItem): SeriesIdentity? {
            if (item.kind != ContentKind.SERIES) return null
            val legacy = fromTitle(item.id, item.title)
            // Scheme, host and effective port of the stream URL, or a per-item fallback when it can't be parsed.
            val origin = runCatching {
                val uri = URI(item.url)
                val scheme = uri.scheme.orEmpty().lowercase(Locale.ROOT)
                val host = uri.host.orEmpty().lowercase(Locale.ROOT)
                require(scheme in setOf("http", "https") && host.isNotBlank())
                val port = when {
                    uri.port >= 0 -> uri.port
                    scheme == "https" -> 443
                    else -> 80
                }
                "$scheme://$host:$port"
            }.getOrElse { "unresolved:${item.id}" }
            // Each part is written as length, colon, text, so "ab"+"c" and "a"+"bc" give different
            // strings before hashing.
            return legacy.copy(
                key = hash(
                    listOf(
                        "series-context-v2",
                        origin,
                        item.group.normalized(),
                        item.year.orEmpty().filterNot { it.isISOControl() }.trim().take(32).normalized(),
                        legacy.key,
                    ).joinToString("") { "${it.length}:$it" },
                ),
            )
        }

        fun fromTitle(itemId: String, sourceTitle: String): SeriesIdentity {
            val title = sourceTitle.filterNot { it.isISOControl() }.trim().take(240)
            val first = marker.find(title)
            // For "Show 3x07", group 1 is empty, so season falls back to group 3 and becomes 3.
            val season = first?.groupValues?.get(1)?.ifEmpty { first.groupValues[3] }?.toIntOrNull()
            val episode = first?.groupValues?.get(2)?.ifEmpty { first.groupValues[4] }?.toIntOrNull()
            val prefix = first?.let { title.substring(0, it.range.first).trim().trimEnd('-', '–', '—', '|', ':', '.', ' ') }
            val display = prefix
                ?.takeIf(String::isNotBlank)
                ?: title.ifBlank { "Série sem identificação" }
            val value = when {
                title.isBlank() -> "item:$itemId"
                // A title that starts with its marker has no show name, so the key uses the item
                // id instead.
                first != null && prefix.isNullOrBlank() -> "item:$itemId"
                else -> display.normalized()
            }
            return SeriesIdentity(hash(value), display, season, episode)
        }

        /**
         * NFD splits accents into separate marks, which are then removed, so "Série" becomes
         * "serie".
         */
        private fun String.normalized(): String = Normalizer.normalize(this, Normalizer.Form.NFD)
            .replace(marks, "")
            .lowercase(Locale.ROOT)
            .replace(spaces, " ")
            .trim()

        private fun hash(value: String): String = MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
