/*
 * Builds the details shown for a playlist item by starting from what its M3U entry carries and
 * overlaying what the stream's provider returns. load derives an Xtream-style Endpoint from the
 * stream address, and enriched calls the player_api action for the item's kind (short EPG, VOD
 * info or series info). For channels left without a guide, enriched falls back to the list's XMLTV
 * feed, filtered by the item's EPG id. Every fetch goes through request under one Budget deadline,
 * and a Mutex and cache shared by all instances serialize enrichment and reuse recent answers. Any
 * failure or timeout degrades to playlist data, and merge adds an unavailable message when nothing
 * useful remains.
 */
package br.com.bravitro.data

import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject

class ProviderMetadata {
    suspend fun load(item: StreamItem): EditorialMetadata {
        // Built before any network work, so the fallback branches below always have something to
        // show.
        val playlist = fromPlaylist(item)
        val origin = originOf(item.url)
        val endpoint = Endpoint.from(item.url)
        // The NUL separators keep fields apart in the key: url "ab" with guide "c" and url "a"
        // with guide "bc" hash differently.
        val key = digest(item.url + "\u0000" + (item.epgUrl.orEmpty()) + "\u0000" + (item.epgId.orEmpty()))
        return try {
            // The 12 s limit also covers time spent waiting for the shared mutex, which the inner
            // Budget does not count.
            val enrichedWithTimeout = withTimeout(12_000) { enriched(endpoint, item, origin, key) }
            merge(playlist, enrichedWithTimeout, item.kind)
        } catch (e: CancellationException) {
            // A timeout from withTimeout is also a CancellationException; ensureActive rethrows
            // only if the caller itself was cancelled, so a mere timeout falls through to playlist
            // data.
            currentCoroutineContext().ensureActive()
            merge(playlist, EditorialMetadata(), item.kind)
        } catch (e: Exception) {
            merge(playlist, EditorialMetadata(), item.kind)
        }
    }

    private suspend fun enriched(
        endpoint: Endpoint?,
        item: StreamItem,
        origin: URI?,
        key: String
    ): EditorialMetadata {
        // Holding the lock for the whole lookup means two loads of the same item fetch once; the
        // second finds the cached entry.
        return requests.withLock {
            currentCoroutineContext().ensureActive()
            // The map is guarded by its own monitor, separately from the mutex.
            synchronized(cache) {
                val value = cache[key]
                if (value != null && value.expiresAt > clockMs()) return value.value
            }
            // Deadline 12 s from now, in the nanoTime clock, carrying the current Job so blocking
            // reads can notice cancellation.
            val budget = Budget(System.nanoTime() + 12_000_000_000L, currentCoroutineContext()[Job])
            // A stream address of another kind than the item, for example a movie URL on a TV
            // item, yields no provider data at all.
            var metadata = endpoint?.let {
                when (item.kind) {
                    ContentKind.TV -> if (it.kind == ContentKind.TV) loadEpg(it, budget) else EditorialMetadata()
                    ContentKind.MOVIE -> if (it.kind == ContentKind.MOVIE) loadMovie(it, budget) else EditorialMetadata()
                    ContentKind.SERIES -> if (it.kind == ContentKind.SERIES) loadSeries(it, item.title, budget) else EditorialMetadata()
                }
            } ?: EditorialMetadata()
            // The XMLTV result replaces metadata outright; for TV, a provider answer with no
            // programmes has nothing else to keep.
            if (item.kind == ContentKind.TV && metadata.programmes.isEmpty() && origin != null) {
                val alternative = item.epgUrl?.let { safeUrl(it, origin) }
                // Ids that are blank or over 512 characters after trimming skip the fallback.
                val channel = item.epgId.orEmpty().trim().takeIf { it.isNotEmpty() && it.length <= 512 }
                if (alternative != null && channel != null) metadata = safeAttempt { request(alternative, budget) { parseXmlTv(it, channel, clockMs()) } } ?: EditorialMetadata()
            }
            currentCoroutineContext().ensureActive()
            // Schedules go stale fastest; results without any information are retried soon
            val timeToLive = if (metadata.programmes.isNotEmpty()) 120_000L else if (hasInformation(metadata)) 600_000L else 30_000L
            synchronized(cache) { cache[key] = Cached(metadata, clockMs() + timeToLive) }
            metadata
        }
    }

    private fun fromPlaylist(item: StreamItem): EditorialMetadata = EditorialMetadata(
        title = item.title,
        synopsis = item.description,
        cast = names(item.cast),
        year = item.year,
        genres = names(item.genre),
        poster = item.logo,
        sourceLabel = "Lista M3U"
    )

    /**
     * Provider data wins field by field and the playlist fills the rest. A channel keeps its
     * playlist name, since the guide names programmes rather than the channel.
     */
    private fun merge(playlist: EditorialMetadata, enriched: EditorialMetadata, kind: ContentKind): EditorialMetadata {
        // Programmes come only from the provider side, since the playlist never has any.
        val merged = EditorialMetadata(
            title = if (kind == ContentKind.TV) playlist.title else enriched.title ?: playlist.title,
            synopsis = enriched.synopsis ?: playlist.synopsis,
            cast = enriched.cast.ifEmpty { playlist.cast },
            director = enriched.director ?: playlist.director,
            year = enriched.year ?: playlist.year,
            durationMinutes = enriched.durationMinutes ?: playlist.durationMinutes,
            genres = enriched.genres.ifEmpty { playlist.genres },
            rating = enriched.rating ?: playlist.rating,
            poster = enriched.poster ?: playlist.poster,
            backdrop = enriched.backdrop ?: playlist.backdrop,
            programmes = enriched.programmes,
            sourceLabel = if (hasInformation(enriched)) enriched.sourceLabel else playlist.sourceLabel
        )
        // For example, a movie whose playlist entry carries a year counts as available even if the
        // provider sent nothing.
        val unavailable = when {
            kind == ContentKind.TV -> merged.programmes.isEmpty()
            else -> !hasInformation(merged)
        }
        return if (!unavailable) merged else merged.copy(
            unavailableMessage = if (kind == ContentKind.TV) "Programação indisponível para este canal."
            else "Informações adicionais indisponíveis no momento."
        )
    }

    // A title alone tells nothing the playlist did not already say.
    private fun hasInformation(metadata: EditorialMetadata): Boolean =
        metadata.synopsis != null || metadata.cast.isNotEmpty() || metadata.director != null ||
            metadata.year != null || metadata.durationMinutes != null || metadata.genres.isNotEmpty() ||
            metadata.rating != null || metadata.poster != null || metadata.backdrop != null ||
            metadata.programmes.isNotEmpty()

    /**
     * Any failure other than cancellation turns into empty metadata, so a broken guide does not
     * fail the load.
     */
    private suspend fun loadEpg(endpoint: Endpoint, budget: Budget): EditorialMetadata = safeAttempt {
        // Asks for the next EPG_LIMIT listings of the stream id.
        request(endpoint.action("get_short_epg", "stream_id", "&limit=$EPG_LIMIT"), budget) { stream ->
            val listings = json(stream).optJSONArray("epg_listings") ?: JSONArray()
            val programmes = (0 until listings.length()).mapNotNull { index ->
                val listing = listings.optJSONObject(index) ?: return@mapNotNull null
                // Titles and descriptions travel base64-encoded in this protocol.
                val title = listing.decoded("title", 300) ?: return@mapNotNull null
                // Timestamps arrive as strings of epoch seconds, hence the multiplication by 1000
                // below.
                val start = listing.optString("start_timestamp").toLongOrNull() ?: return@mapNotNull null
                val stop = listing.optString("stop_timestamp").toLongOrNull() ?: return@mapNotNull null
                // Entries that cannot be parsed or have zero or negative length are dropped rather
                // than failing the whole list.
                if (stop <= start) return@mapNotNull null
                Programme(title, listing.decoded("description", 4000), start * 1000, stop * 1000)
            }.sortedBy { it.startMs }
            EditorialMetadata(programmes = programmes, sourceLabel = "Dados do provedor")
        }
    } ?: EditorialMetadata()

    /**
     * A missing info object yields metadata with only the provider label, which hasInformation
     * treats as empty.
     */
    private suspend fun loadMovie(endpoint: Endpoint, budget: Budget): EditorialMetadata = safeAttempt {
        request(endpoint.action("get_vod_info", "vod_id"), budget) { stream ->
            val info = json(stream).optJSONObject("info") ?: JSONObject()
            fromInfo(info, endpoint.origin)
        }
    } ?: EditorialMetadata()

    private suspend fun loadSeries(endpoint: Endpoint, title: String, budget: Budget): EditorialMetadata = safeAttempt {
        request(endpoint.action("get_series_info", "series_id"), budget) { stream ->
            val answer = json(stream)
            // Show-level details form the base that a matching episode refines.
            val series = fromInfo(answer.optJSONObject("info") ?: JSONObject(), endpoint.origin)
            // Episodes are grouped by season; the one whose title matches the item adds its own
            // details over the show's.
            val seasons = answer.optJSONObject("episodes")
            val wanted = title.trim()
            // Scans every season in key order and takes the first episode whose title equals the
            // item's, ignoring case and outer spaces.
            val episode = seasons?.keys()?.asSequence()
                ?.mapNotNull { seasons.optJSONArray(it) }
                ?.flatMap { list -> (0 until list.length()).asSequence().mapNotNull { list.optJSONObject(it) } }
                ?.firstOrNull { it.optString("title").trim().equals(wanted, ignoreCase = true) }
            if (episode == null) series else {
                val details = fromInfo(episode.optJSONObject("info") ?: JSONObject(), endpoint.origin)
                // Episode fields win over the show's, and the episode's own title replaces the
                // show name when present.
                merge(series, details.copy(title = episode.text("title", 240)), ContentKind.SERIES)
            }
        }
    } ?: EditorialMetadata()

    private fun fromInfo(info: JSONObject, origin: URI): EditorialMetadata {
        // Zero, negative or non-numeric durations count as missing.
        val seconds = info.optString("duration_secs").toLongOrNull()?.takeIf { it > 0 }
        // The backdrop field may be an array, in which case its first entry is used.
        val backdrop = (info.opt("backdrop_path") as? JSONArray)?.optString(0) ?: info.text("backdrop_path", 8_192)
        // Text fields are cleaned and capped by text, so oversized provider values are truncated
        // rather than rejected.
        return EditorialMetadata(
            title = info.text("name", 240),
            synopsis = info.text("plot", 4000),
            cast = names(info.text("cast", 1_000)),
            director = info.text("director", 240),
            year = (info.text("releasedate", 32) ?: info.text("releaseDate", 32))
                ?.let { Regex("[0-9]{4}").find(it)?.value } ?: info.text("year", 32),
            durationMinutes = seconds?.let { ((it + 59) / 60).toInt() }
                ?: info.optString("episode_run_time").toIntOrNull()?.takeIf { it > 0 },
            genres = names(info.text("genre", 240)),
            rating = info.text("rating", 32),
            poster = (info.text("movie_image", 8_192) ?: info.text("cover", 8_192))?.let { safeUrl(it, origin) },
            backdrop = backdrop?.let { safeUrl(it, origin) },
            sourceLabel = "Dados do provedor"
        )
    }

    private fun parseXmlTv(stream: InputStream, channelId: String, nowMs: Long): EditorialMetadata {
        val programmes = mutableListOf<Programme>()
        // Each parsed entry reaches the callback, and only those whose trimmed channel id equals
        // the requested one are kept.
        EpgXmlTv.parse(stream, nowMs) {
            if (it.channelId.trim() == channelId) programmes += Programme(it.title, it.description, it.startMs, it.endMs)
        }
        return EditorialMetadata(programmes = programmes.sortedBy { it.startMs }, sourceLabel = "Guia XMLTV da lista")
    }

    // Relative addresses resolve against the stream's origin.
    private fun safeUrl(value: String, origin: URI): String? = M3uParser.safeHttpUrl(value, origin.toString())

    /**
     * Cancellation keeps propagating so load can tell a timeout from a caller cancel; every other
     * exception, including the budget's SocketTimeoutException, becomes null.
     */
    private inline fun <T> safeAttempt(block: () -> T): T? = try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }

    /**
     * GET with the body read into memory. Timeouts shrink to what is left of the budget, and
     * redirects are followed only within the first URL's origin.
     */
    private fun <T> request(url: String, budget: Budget, parse: (InputStream) -> T): T {
        // Up to four connections are made, so at most three redirects are followed; a fourth
        // redirect ends in error.
        var current = URI(url)
        val origin = originOf(url) ?: error("url")
        repeat(4) {
            budget.job?.ensureActive()
            val connection = current.toURL().openConnection() as HttpURLConnection
            try {
                // Redirects are handled by hand so each hop can be checked against the first URL's
                // origin.
                connection.instanceFollowRedirects = false
                connection.useCaches = false
                // remainingMs never returns 0, which HttpURLConnection would read as no timeout;
                // it throws instead once the budget is spent.
                connection.connectTimeout = budget.remainingMs()
                connection.readTimeout = budget.remainingMs()
                connection.setRequestProperty("User-Agent", "BraviTro/0.3")
                val code = connection.responseCode
                if (code in setOf(301, 302, 303, 307, 308)) {
                    // A relative Location resolves against the current address.
                    val next = current.resolve(connection.getHeaderField("Location") ?: error("redirect"))
                    require(originOf(next.toString()) == origin)
                    current = next
                    // Leaving through return@repeat still runs the finally block, so each hop's
                    // connection is closed.
                    return@repeat
                }
                require(code in 200..299)
                // A declared length over MAX_BODY is refused before reading; the read loop checks
                // again for bodies without one.
                connection.getHeaderField("Content-Length")?.toLongOrNull()?.let { require(it in 0..MAX_BODY) }
                val body = ByteArrayOutputStream()
                connection.inputStream.use { input ->
                    val buffer = ByteArray(8_192)
                    while (true) {
                        budget.job?.ensureActive()
                        // Throws once the budget is spent, so a slow trickle cannot outlive it.
                        budget.remainingMs()
                        val read = input.read(buffer)
                        if (read < 0) break
                        body.write(buffer, 0, read)
                        // Stops once the body passes 16 MiB (16777216 bytes), whatever the server
                        // declared.
                        require(body.size() <= MAX_BODY)
                    }
                }
                // The parser receives an in-memory copy, so parsing never holds the connection
                // open.
                return parse(ByteArrayInputStream(body.toByteArray()))
            } finally {
                connection.disconnect()
            }
        }
        error("redirect")
    }

    /**
     * Reads the whole body as UTF-8; malformed JSON throws and safeAttempt turns it into empty
     * metadata.
     */
    private fun json(stream: InputStream): JSONObject = JSONObject(stream.readBytes().toString(Charsets.UTF_8))

    /**
     * Missing and JSON-null fields give null; control characters are removed, the text trimmed and
     * capped at limit, and blank results become null.
     */
    private fun JSONObject.text(name: String, limit: Int): String? =
        if (isNull(name)) null else optString(name).filterNot(Char::isISOControl).trim().take(limit).ifBlank { null }

    /**
     * Reads up to 65536 characters of base64, decodes them as UTF-8 and cleans the result like
     * text; undecodable input gives null.
     */
    private fun JSONObject.decoded(name: String, limit: Int): String? = text(name, 65_536)?.let {
        runCatching { String(Base64.decode(it, Base64.DEFAULT), Charsets.UTF_8) }.getOrNull()
    }?.filterNot(Char::isISOControl)?.trim()?.take(limit)?.ifBlank { null }

    /**
     * Splits on commas and slashes, so "Drama/Ação, Crime" becomes three names.
     */
    private fun names(value: String?): List<String> =
        value?.split(',', '/')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()

    /**
     * Lowercase hex of SHA-256, 64 characters, so cache keys do not hold the credentials carried
     * in the stream URL.
     */
    private fun digest(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }

    private fun clockMs(): Long = System.currentTimeMillis()

    private class Cached(val value: EditorialMetadata, val expiresAt: Long)

    /**
     * Shared by every request of one enrichment, so redirects and both fetches draw on the same
     * deadline.
     */
    private class Budget(val deadlineNanos: Long, val job: Job?) {
        fun remainingMs(): Int {
            // Converts nanoseconds left to whole milliseconds; anything under 1 ms counts as
            // spent.
            val left = (deadlineNanos - System.nanoTime()) / 1_000_000
            if (left <= 0) throw SocketTimeoutException("Prazo esgotado.")
            return left.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        }
    }

    /**
     * Xtream-style stream address: /<live|movie|series>/<user>/<password>/<id>.<ext> on the
     * provider's origin, whose API lives at /player_api.php.
     */
    private class Endpoint(val kind: ContentKind, val origin: URI, val username: String, val password: String, val id: String) {
        /**
         * Username and password are form-encoded; the id is inserted as is, since from only
         * accepts digits.
         */
        fun action(action: String, idName: String, extra: String = ""): String =
            origin.resolve("/player_api.php").toString() +
                "?username=${encode(username)}&password=${encode(password)}&action=$action&$idName=$id$extra"

        companion object {
            /**
             * One to twenty digits with an optional extension of up to eight letters or digits;
             * only the digits are kept.
             */
            private val identifier = Regex("([0-9]{1,20})(?:\\.[A-Za-z0-9]{1,8})?")

            fun from(url: String): Endpoint? {
                val origin = originOf(url) ?: return null
                // rawPath keeps the segments percent-encoded, so a slash inside a credential does
                // not add a segment.
                val parts = URI(url).rawPath.orEmpty().removePrefix("/").split('/')
                // Exactly four segments are required; for example, /movie/u/p/123.mp4 gives MOVIE
                // with id 123, and a trailing slash fails.
                if (parts.size != 4 || parts[1].isBlank() || parts[2].isBlank()) return null
                val kind = when (parts[0]) {
                    "live" -> ContentKind.TV
                    "movie" -> ContentKind.MOVIE
                    "series" -> ContentKind.SERIES
                    else -> return null
                }
                val id = identifier.matchEntire(parts[3])?.groupValues?.get(1) ?: return null
                return Endpoint(kind, origin, decode(parts[1]), decode(parts[2]), id)
            }

            // A '+' in a path is a plus, not the space URLDecoder would make of it.
            private fun decode(segment: String): String = URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8")

            private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")
        }
    }

    companion object {
        /**
         * Used as the limit parameter of get_short_epg.
         */
        private const val EPG_LIMIT = 10
        private const val MAX_BODY = 16L * 1024 * 1024

        // Shared by every instance, since callers create a new ProviderMetadata per load.
        private val requests = Mutex()
        /**
         * Entries are replaced on refresh but never removed, and reads compare against expiresAt.
         */
        private val cache = mutableMapOf<String, Cached>()

        /**
         * Scheme, host and effective port with a root path, so relative addresses resolve under
         * it and equal origins compare equal.
         */
        private fun originOf(url: String): URI? = runCatching {
            val uri = URI(url)
            val scheme = uri.scheme.orEmpty().lowercase(Locale.ROOT)
            // Rejects non-HTTP schemes, missing hosts and addresses that carry user info.
            require(scheme in setOf("http", "https") && !uri.host.isNullOrBlank() && uri.rawUserInfo == null)
            val port = if (uri.port >= 0) uri.port else if (scheme == "https") 443 else 80
            URI(scheme, null, uri.host.lowercase(Locale.ROOT), port, "/", null, null)
        }.getOrNull()
    }
}
