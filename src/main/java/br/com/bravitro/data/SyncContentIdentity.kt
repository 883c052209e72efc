/*
 * Validates a catalogue reference and writes it as JSON with its fields in a fixed order. Both
 * json() and key() are built from that string, so equal identities always give the same text and
 * the same key. fromXtream derives an identity from a stream URL, and fromJson reads the JSON form
 * back.
 */
package br.com.bravitro.data

import java.net.URI
import java.security.MessageDigest
import java.util.UUID

import org.json.JSONObject

/**
 * Catalogue reference made of a catalogue namespace, the content kind and the
 * provider's numeric id, with optional edition and variant labels.
 */
data class SyncContentIdentity(
    val catalogueId: String,
    val kind: ContentKind,
    val providerId: String,
    val edition: String? = null,
    val variant: String? = null,
) {
    init {
        // The UUID round trip requires the id to already be in canonical lowercase form, so an
        // uppercase but otherwise valid UUID is rejected.
        require(UUID.fromString(catalogueId).toString() == catalogueId)
        require(providerId.matches(Regex("[0-9]{1,20}")))
        listOfNotNull(edition, variant).forEach {
            require(it.length in 1..80 && it.none(Char::isISOControl))
        }
    }

    fun json(): JSONObject = JSONObject(canonicalJson())

    /**
     * The key is the profile id, a colon, and the 64-character lowercase SHA-256 hex of the
     * canonical JSON.
     */
    fun key(profileId: String): String = "$profileId:${sha256(canonicalJson())}"

    /**
     * Only edition and variant go through quote. The other values need no escaping because init
     * limits them to UUID and digit text, and kind.name is an enum constant name. Null labels are
     * left out entirely.
     */
    fun canonicalJson(): String = buildString {
        append("{\"catalogue_id\":\"").append(catalogueId)
        append("\",\"kind\":\"").append(kind.name)
        append("\",\"provider_id\":\"").append(providerId).append('"')
        edition?.let { append(",\"edition\":").append(quote(it)) }
        variant?.let { append(",\"variant\":").append(quote(it)) }
        append('}')
    }

    companion object {
        private val identifier = Regex("([0-9]{1,20})(?:\\.[A-Za-z0-9]{1,8})?")

        fun fromXtream(item: StreamItem, confirmedNamespace: String): SyncContentIdentity? {
            val namespace = runCatching { UUID.fromString(confirmedNamespace).toString() }.getOrNull()
            val uri = runCatching { URI(item.url) }.getOrNull()
            if (namespace == null || uri == null || uri.scheme !in setOf("http", "https") ||
                uri.host.isNullOrBlank() || uri.rawUserInfo != null || uri.rawQuery != null ||
                uri.rawFragment != null
            ) return null

            // The path must have exactly four segments: the kind segment, two non-blank segments,
            // and the id with an optional short extension. For example, "/movie/a/b/00123.mkv"
            // gives providerId "123".
            val parts = (uri.rawPath ?: "").removePrefix("/").split('/')
            if (parts.size != 4 || parts[1].isBlank() || parts[2].isBlank()) return null
            val kindSegment = when (item.kind) {
                ContentKind.TV -> "live"
                ContentKind.MOVIE -> "movie"
                ContentKind.SERIES -> "series"
            }
            if (parts[0] != kindSegment) return null
            val match = identifier.matchEntire(parts[3]) ?: return null
            // Leading zeros are trimmed so padded ids give the same identity: "007" becomes "7"
            // and "000" becomes "0".
            val providerId = match.groupValues[1].trimStart('0').ifEmpty { "0" }
            return SyncContentIdentity(namespace, item.kind, providerId)
        }

        internal fun fromJson(value: JSONObject): SyncContentIdentity {
            val namespace = UUID.fromString(value.getString("catalogue_id")).toString()
            val kind = enumValueOf<ContentKind>(value.getString("kind"))
            val provider = value.getString("provider_id")
            require(provider.matches(Regex("[0-9]{1,20}")))
            // isNull is checked first so a JSON null is never taken as text. Absent, null and
            // empty labels all become null, which matches canonicalJson leaving them out.
            val edition = value.optString("edition").takeUnless { value.isNull("edition") || it.isEmpty() }
            val variant = value.optString("variant").takeUnless { value.isNull("variant") || it.isEmpty() }
            return SyncContentIdentity(namespace, kind, provider, edition, variant)
        }

        private fun sha256(value: String): String =
            MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }

        private fun quote(value: String): String =
            "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
    }
}
