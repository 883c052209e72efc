/*
 * Decides whether a content URI holds a WebVTT or SubRip subtitle of at most 5 MiB, returning its
 * MIME type or null.
 */
package br.com.bravitro.player

import android.net.Uri
import android.provider.OpenableColumns

// Subtitle files larger than 5 MiB are rejected.
private const val MAX_SUBTITLE_BYTES = 5_242_880L

internal fun detectSubtitleMime(activity: PlayerActivity, uri: Uri): String? {
    var name = ""
    var size = -1L
    return try {
        activity.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                name = cursor.getString(0).orEmpty().lowercase()
                if (!cursor.isNull(1)) size = cursor.getLong(1)
            }
        }
        // A provider-reported size over the limit rejects early; a missing size stays -1 and falls
        // through.
        if (size > MAX_SUBTITLE_BYTES) return null
        // Reported sizes can be absent, so the stream is read to the end to count bytes; a null
        // stream becomes false and rejects.
        val bounded = activity.contentResolver.openInputStream(uri)?.use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            var total = 0L
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                total += read
                if (total > MAX_SUBTITLE_BYTES) return null
            }
            true
        } == true
        if (!bounded) return null
        val reported = activity.contentResolver.getType(uri)
        when {
            name.endsWith(".vtt") || reported == "text/vtt" -> "text/vtt"
            name.endsWith(".srt") || reported == "application/x-subrip" -> "application/x-subrip"
            else -> null
        }
    } catch (_: Exception) {
        // Any query or read failure yields null.
        null
    }
}
