/*
 * Sends JSON requests to the sync API over a blocking HttpURLConnection and returns the response
 * as a JSONObject. request checks the method, route, query, token and body size, builds the URL,
 * then runs execute on the IO dispatcher. A TransferControl created per call links the two: a
 * child coroutine cancels it when the caller is cancelled, and execute registers the connection
 * and its streams with it so that an abort disconnects them. Failures reach callers as
 * SyncHttpException, except cancellation and non-Exception throwables, which pass through
 * unchanged.
 */
package br.com.bravitro.sync

import br.com.bravitro.data.TransferControl
import br.com.bravitro.data.TransferTimeoutException
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class SyncHttpClient(
    baseUrl: String = PRODUCTION_BASE,
    allowQaLoopback: Boolean = false,
) {
    /**
     * Validation runs at construction, so a bad base URL makes the constructor throw
     * SyncHttpException instead of failing later on a request.
     */
    val baseUrl = validBase(baseUrl, allowQaLoopback)
    suspend fun request(
        method: String,
        route: String,
        body: JSONObject? = null,
        accessToken: String? = null,
        query: Map<String, String> = emptyMap(),
    ): JSONObject = coroutineScope {
        if (!(method in setOf("GET", "POST", "PATCH", "DELETE") && ROUTE.matches(route) && !route.contains("//"))) {
            throw SyncHttpException(SyncHttpFailure.INVALID_RESPONSE)
        }
        // Keys must be 1 to 32 lowercase letters or underscores, and each value is at most 1024
        // characters before encoding.
        if (!query.all { QUERY_KEY.matches(it.key) && it.value.length <= 1024 }) {
            throw SyncHttpException(SyncHttpFailure.INVALID_RESPONSE)
        }
        // Rejecting ISO control characters keeps CR and LF out of the Authorization header.
        if (!(accessToken == null || accessToken.length in 1..16_384 && accessToken.none(Char::isISOControl))) {
            throw SyncHttpException(SyncHttpFailure.INVALID_RESPONSE)
        }
        val bytes = body?.toString()?.toByteArray(Charsets.UTF_8)
        // The limit of 262,144 bytes applies to the UTF-8 encoding, so a multibyte character
        // counts more than once.
        if (!(bytes == null || bytes.size <= MAX_REQUEST)) {
            throw SyncHttpException(SyncHttpFailure.INVALID_RESPONSE)
        }
        // Entries are joined in map iteration order, so page=2 and q="a b" give baseUrl + route +
        // "?page=2&q=a+b", while an empty map adds nothing.
        val url = baseUrl + route + query.entries.joinToString("&", prefix = if (query.isEmpty()) "" else "?") {
            "${encode(it.key)}=${encode(it.value)}"
        }
        val control = TransferControl(45_000L)
        // Cancels the blocking transfer as soon as the calling coroutine is cancelled.
        val bridge = launch(Dispatchers.Default, CoroutineStart.UNDISPATCHED) {
            // UNDISPATCHED makes the bridge reach awaitCancellation before the transfer starts. As
            // a child of coroutineScope, it is cancelled along with the caller and passes that on
            // to control.
            try { awaitCancellation() } catch (error: Throwable) { control.cancel(); throw error }
        }
        try {
            withContext(Dispatchers.IO) { execute(method, url, bytes, accessToken, control) }
        } finally { bridge.cancel(); control.close() }
    }
    private fun execute(
        method: String,
        url: String,
        bytes: ByteArray?,
        accessToken: String?,
        control: TransferControl,
    ): JSONObject {
        // Declared outside the try so the outer finally can disconnect whatever was opened, even
        // on failure.
        var connection: HttpURLConnection? = null
        try {
            // An already aborted transfer stops here, before any connection is opened.
            control.check()
            val current = URI(url).toURL().openConnection() as HttpURLConnection
            connection = current
            // Disconnecting unblocks a pending connect or read when the transfer is aborted.
            val registration = control.watch { current.disconnect() }
            try {
                connection.connectTimeout = 10_000
                connection.readTimeout = 15_000
                // Redirects are not followed, so a 3xx ends up as INVALID_RESPONSE and the bearer
                // token is sent only to the validated base.
                connection.instanceFollowRedirects = false
                connection.requestMethod = method
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("User-Agent", "BraviTro/0.9")
                if (accessToken != null) connection.setRequestProperty("Authorization", "Bearer $accessToken")
                if (bytes != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // Fixed-length mode sends Content-Length and streams the body without
                    // buffering. It must be set before outputStream is opened.
                    connection.setFixedLengthStreamingMode(bytes.size)
                    connection.outputStream.use { output ->
                        control.watch(output).use {
                            output.write(bytes)
                        }
                    }
                }
                control.check()
                val status = connection.responseCode
                if (status !in 200..299) {
                    // Only integer seconds are parsed, so an HTTP-date gives null. Values are
                    // clamped: "0" or "-5" becomes 1, and "100000" becomes 86400.
                    val retryAfter = connection.getHeaderField("Retry-After")
                        ?.toLongOrNull()
                        ?.coerceIn(1L, 86_400L)
                    throw SyncHttpException(
                        when (status) {
                            401 -> SyncHttpFailure.AUTH_REQUIRED
                            403 -> SyncHttpFailure.ACCESS_DENIED
                            409 -> SyncHttpFailure.CONFLICT
                            429 -> SyncHttpFailure.RATE_LIMITED
                            in 500..599 -> SyncHttpFailure.SERVER
                            else -> SyncHttpFailure.INVALID_RESPONSE
                        },
                        retryAfter,
                    )
                }
                // A missing or non-numeric Content-Length skips this early check, and read still
                // enforces the same limit while reading.
                val declaredLength = connection.getHeaderField("Content-Length")?.toLongOrNull()
                if (declaredLength != null && declaredLength > MAX_RESPONSE) {
                    throw SyncHttpException(SyncHttpFailure.INVALID_RESPONSE)
                }
                // A 204 skips the body entirely but is still subject to the size check above.
                if (status == 204) return JSONObject()
                val output = connection.inputStream.use { input ->
                    control.watch(input).use {
                        read(input, control)
                    }
                }
                control.check()
                val text = String(output, Charsets.UTF_8)
                // Nesting is checked before JSONObject parses the text.
                checkDepth(text)
                return try {
                    JSONObject(text)
                } catch (_: Exception) {
                    throw SyncHttpException(SyncHttpFailure.INVALID_RESPONSE)
                }
            } finally {
                registration.close()
            }
        } catch (error: Throwable) {
            // Timeouts become TIMEOUT. Other exceptions are CONNECTION unless control.check shows
            // the transfer was cancelled or timed out, in which case that reason is reported
            // instead.
            throw when (error) {
                is CancellationException, is SyncHttpException -> error
                is TransferTimeoutException, is SocketTimeoutException -> SyncHttpException(SyncHttpFailure.TIMEOUT)
                // A failure caused by the transfer being aborted is reported as such, not as a connection error.
                is Exception -> try {
                    control.check()
                    SyncHttpException(SyncHttpFailure.CONNECTION)
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (_: TransferTimeoutException) {
                    SyncHttpException(SyncHttpFailure.TIMEOUT)
                }
                else -> error
            }
        } finally {
            // Runs after registration has been closed and releases the connection on every path.
            connection?.disconnect()
        }
    }

    /**
     * Reads 8 KiB chunks, checking control before each read. The limit is tested before appending,
     * so exactly 2,097,152 bytes is allowed, but 2,090,000 bytes followed by another 8,192 throws.
     */
    private fun read(input: InputStream, control: TransferControl): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8 * 1024)

        while (true) {
            control.check()
            val read = input.read(buffer)
            if (read < 0) break
            if (output.size() + read > MAX_RESPONSE) throw SyncHttpException(SyncHttpFailure.INVALID_RESPONSE)
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }

    // Rejects responses nested too deeply or with unbalanced brackets or strings before parsing them.
    private fun checkDepth(text: String) {
        var depth = 0
        var inString = false
        var escaped = false
        for (character in text) {
            when {
                // The escape case is tested first, so \" inside a string does not end it.
                inString && escaped -> escaped = false
                inString && character == '\\' -> escaped = true
                inString && character == '"' -> inString = false
                !inString && character == '"' -> inString = true
                !inString && character == '{' -> {
                    // A 33rd level of nesting, counting objects and arrays together, is rejected.
                    depth++
                    if (depth > 32) throw SyncHttpException(SyncHttpFailure.INVALID_RESPONSE)
                }
                !inString && character == '}' -> {
                    depth--
                    if (depth < 0) throw SyncHttpException(SyncHttpFailure.INVALID_RESPONSE)
                }
                !inString && character == '[' -> {
                    depth++
                    if (depth > 32) throw SyncHttpException(SyncHttpFailure.INVALID_RESPONSE)
                }
                !inString && character == ']' -> {
                    depth--
                    if (depth < 0) throw SyncHttpException(SyncHttpFailure.INVALID_RESPONSE)
                }
            }
        }
        // A string that is never closed or a bracket left open at the end fails here.
        if (depth != 0 || inString) throw SyncHttpException(SyncHttpFailure.INVALID_RESPONSE)
    }

    companion object {
        const val PRODUCTION_BASE = "https://sync.example/api"
        private const val MAX_REQUEST = 256 * 1024
        private const val MAX_RESPONSE = 2 * 1024 * 1024

        /**
         * Requires /v1 followed by at least one non-empty segment of lowercase letters, digits or
         * hyphens, so /v1 alone and uppercase segments fail.
         */
        internal val ROUTE = Regex("/v1(?:/[a-z0-9-]+)+")
        internal val QUERY_KEY = Regex("[a-z_]{1,32}")
        /**
         * Uses form encoding, so a space becomes "+" and other reserved characters are
         * percent-encoded.
         */
        internal fun encode(value: String) = URLEncoder.encode(value, "UTF-8")
        private fun validBase(value: String, allowQaLoopback: Boolean): String {
            val uri = try {
                URI(value)
            } catch (_: Exception) {
                throw SyncHttpException(SyncHttpFailure.INVALID_RESPONSE)
            }
            val loopbackQa = allowQaLoopback && uri.scheme == "http" && uri.host == "127.0.0.1"
            // && binds tighter than ||, so the scheme test is skipped only for loopback QA, while
            // the host, user info, query and fragment tests always apply.
            if (!loopbackQa && uri.scheme != "https" || uri.host.isNullOrBlank() || uri.userInfo != null || uri.rawQuery != null || uri.fragment != null) {
                throw SyncHttpException(SyncHttpFailure.INVALID_RESPONSE)
            }
            val segments = uri.path.orEmpty().split('/')
            if (segments.any { it == ".." || it == "." }) throw SyncHttpException(SyncHttpFailure.INVALID_RESPONSE)
            // Trailing slashes are trimmed, so the production base with a trailing "/" still
            // equals PRODUCTION_BASE. The QA loopback base may have any port and path.
            val normalized = uri.toASCIIString().trimEnd('/')
            if (!loopbackQa && normalized != PRODUCTION_BASE) throw SyncHttpException(SyncHttpFailure.INVALID_RESPONSE)
            return normalized
        }
    }
}
