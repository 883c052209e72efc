package br.com.bravitro.data

import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

class ProviderMetadata {
    suspend fun load(item: StreamItem): EditorialMetadata {
        val playlist = fromPlaylist(item)
        val origin = originOf(item.url)
        val endpoint = Endpoint.from(item.url)
        // NUL separators keep different field splits from colliding, so "ab"+"c" and "a"+"bc" give
        // different keys.
        val key = digest(item.url + "\u0000" + (item.epgUrl.orEmpty()) + "\u0000" + (item.epgId.orEmpty()))
        return try {
            val enrichedWithTimeout = withTimeout(12_000) { enriched(endpoint, item, origin, key) }
            merge(playlist, enrichedWithTimeout, item.kind)
        } catch (e: CancellationException) {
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
        // Lookups run one at a time, so concurrent duplicates find the cache filled by the first.
        return requests.withLock {
            currentCoroutineContext().ensureActive()
            synchronized(cache) {
                val value = cache[key]
                if (value != null && value.expiresAt > clockMs()) return value.value
            }
            val budget = Budget(System.nanoTime() + 12_000_000_000L, currentCoroutineContext()[Job])
            var metadata = endpoint?.let {
                when (item.kind) {
                    // Provider data is used only when the endpoint's kind matches the item's kind.
                    ContentKind.TV -> if (it.kind == ContentKind.TV) loadEpg(it, budget) else EditorialMetadata()
                    ContentKind.MOVIE -> if (it.kind == ContentKind.MOVIE) loadMovie(it, budget) else EditorialMetadata()
                    ContentKind.SERIES -> if (it.kind == ContentKind.SERIES) loadSeries(it, item.title, budget) else EditorialMetadata()
                }
            } ?: EditorialMetadata()
            // The XMLTV fallback needs a resolvable EPG URL and a trimmed channel id of 1 to 512
            // characters.
            if (item.kind == ContentKind.TV && metadata.programmes.isEmpty() && origin != null) {
                val alternative = item.epgUrl?.let { safeUrl(it, origin) }
                val channel = item.epgId.orEmpty().trim().takeIf { it.isNotEmpty() && it.length <= 512 }
                if (alternative != null && channel != null) metadata = safeAttempt { request(alternative, budget) { parseXmlTv(it, channel, clockMs()) } } ?: EditorialMetadata()
            }
            // A cancelled run must not cache its result.
            currentCoroutineContext().ensureActive()
            // Schedules go stale fastest; results without any information are retried soon
            val timeToLive = if (metadata.programmes.isNotEmpty()) 120_000L else if (hasInformation(metadata)) 600_000L else 30_000L
            synchronized(cache) { cache[key] = Cached(metadata, clockMs() + timeToLive) }
            metadata
        }
    }
}
