/*
 * Wraps a `SyncHttpClient` for pairing, token refresh, device and catalogue management and batched
 * sync. Outgoing fields are validated before sending, and each response is checked field by field.
 * Pairing runs in order: `startPairing` returns a ticket, `poll` is repeated until the status is
 * approved and a `SyncSession` arrives, and later calls send that session's access token. Inside
 * `checked`, any malformed or unexpected response ends in a `SyncHttpException` with
 * `INVALID_RESPONSE`, and the work runs on the IO dispatcher.
 */
package br.com.bravitro.sync

import android.os.SystemClock
import br.com.bravitro.data.SyncAck
import br.com.bravitro.data.SyncBatch
import br.com.bravitro.data.SyncChange
import br.com.bravitro.data.SyncResponse
import br.com.bravitro.data.SyncSession
import java.net.URI
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class SyncApi(private val http: SyncHttpClient) {
    val baseUrl: String get() = http.baseUrl

    /**
     * A pairing response's `verification_uri` must equal this string exactly, or `verification`
     * rejects it.
     */
    val managementUri: String
        get() = "$baseUrl/activate"

    /**
     * Returns true only when both capability flags are true. A missing `capabilities` object gives
     * false, and an account or device id that differs from the session is rejected.
     */
    suspend fun supportsProfileLifecycle(session: SyncSession): Boolean = checked {
        val body = http.request("GET", "/v1/account", null, session.accessToken)
        if (uuid(body.getString("account_id")) != session.accountId ||
            uuid(body.getString("device_id")) != session.deviceId
        ) {
            invalid()
        }
        val capabilities = body.optJSONObject("capabilities") ?: return@checked false
        capabilities.optBoolean("profile_avatar", false) &&
            capabilities.optBoolean("profile_soft_delete", false)
    }

    suspend fun startPairing(
        requestId: String,
        name: String,
        clientNonce: String,
    ): PairingTicket = checked {
        // The nonce must be exactly 64 lowercase hex characters, so uppercase hex fails here.
        if (!clientNonce.matches(Regex("[0-9a-f]{64}"))) invalid()
        val body = http.request(
            "POST",
            "/v1/pairings",
            JSONObject()
                .put("request_id", uuid(requestId))
                .put("device_name", safeName(name))
                .put("client_nonce", clientNonce),
            null,
        )
        val code = body.getString("user_code")
        // The user code must have the shape "AB12-CD34".
        if (!code.matches(Regex("[A-Z0-9]{4}-[A-Z0-9]{4}"))) invalid()
        // The expiry uses the monotonic `elapsedRealtime` clock, so for `expires_in` 300 it is now
        // plus 300000 ms, and values outside 1..600 are rejected. The poll interval is clamped: 2
        // becomes 5, 90 becomes 60, and a missing value gives 5.
        PairingTicket(
            uuid(body.getString("pairing_id")),
            code,
            secret(body.getString("device_code")),
            verification(body.getString("verification_uri")),
            SystemClock.elapsedRealtime() +
                seconds(body, "expires_in", 600) * 1_000L,
            body.optInt("interval", 5).coerceIn(5, 60),
        )
    }

    /**
     * Only an "approved" status is parsed into a session. The other three known statuses return a
     * null session, and any other status is rejected.
     */
    suspend fun poll(ticket: PairingTicket): PairingPoll = checked {
        val body = http.request(
            "POST",
            "/v1/pairings/poll",
            JSONObject()
                .put("pairing_id", ticket.id)
                .put("device_code", ticket.deviceCode),
            null,
        )
        val status = body.getString("status")
        if (status !in setOf("pending", "approved", "expired", "denied")) invalid()
        PairingPoll(
            status = status,
            intervalSeconds = body.optInt("interval", 5).coerceIn(5, 60),
            session = if (status == "approved") credential(body) else null,
        )
    }

    suspend fun cancelPairing(ticket: PairingTicket) = checked {
        val body = http.request(
            "POST",
            "/v1/pairings/cancel",
            JSONObject()
                .put("pairing_id", ticket.id)
                .put("device_code", ticket.deviceCode),
            null,
        )
        // The server must answer with status "denied" to confirm the cancel.
        if (body.optString("status") != "denied") invalid()
    }

    suspend fun refresh(session: SyncSession): SyncSession = checked {
        // A session without a refresh token fails with `AUTH_REQUIRED`, and `checked` rethrows
        // that unchanged instead of turning it into `INVALID_RESPONSE`.
        val refreshToken = session.refreshToken
            ?: throw SyncHttpException(SyncHttpFailure.AUTH_REQUIRED)
        val body = http.request(
            "POST",
            "/v1/token/refresh",
            JSONObject()
                .put("refresh_token", refreshToken)
                .put("request_id", uuid(session.refreshRequestId ?: invalid())),
            null,
        )
        // The refreshed credential must belong to the same account and device as the old session.
        credential(body).also {
            if (it.accountId != session.accountId || it.deviceId != session.deviceId) {
                invalid()
            }
        }
    }

    /**
     * Reads one page of at most `MAX_DEVICES` entries, and `after` is the id to continue from.
     */
    suspend fun devices(session: SyncSession, after: String? = null): DevicePage = checked {
        val body = http.request(
            "GET",
            "/v1/devices",
            null,
            session.accessToken,
            buildMap {
                put("limit", MAX_DEVICES.toString())
                after?.let { put("after", uuid(it)) }
            },
        )
        val raw = body.getJSONArray("devices")
        if (raw.length() > MAX_DEVICES) invalid()
        val devices = (0 until raw.length()).map { index ->
            val item = raw.getJSONObject(index)
            val status = item.getString("status")
            if (status !in setOf("active", "revoked")) invalid()
            val id = uuid(item.getString("id"))
            val current = item.getBoolean("is_current")
            // `is_current` must be true for the session's own device and false for every other
            // one.
            if (current != (id == session.deviceId)) invalid()
            AccountDevice(
                id = id,
                name = safeName(item.getString("name")),
                current = current,
                lastSeenAt = item.optLong("last_seen_at", 0L).coerceAtLeast(0L),
                revoked = status == "revoked",
            )
        }
        // A null `next_after` means there are no more pages.
        DevicePage(
            devices = devices,
            nextAfter = if (body.isNull("next_after")) null else uuid(body.getString("next_after")),
        )
    }

    /**
     * This call is not wrapped in `checked`, so it runs on the caller's dispatcher. It ignores the
     * response body, and only `uuid` and `safeName` failures map to `INVALID_RESPONSE`.
     */
    suspend fun rename(session: SyncSession, value: String) {
        http.request(
            "PATCH",
            "/v1/devices/${uuid(session.deviceId)}",
            JSONObject().put("name", safeName(value)),
            session.accessToken,
        )
    }

    suspend fun revokeSelf(session: SyncSession) {
        val body = http.request(
            "DELETE",
            "/v1/devices/${uuid(session.deviceId)}",
            null,
            session.accessToken,
        )
        // The server must confirm the device with status "revoked".
        if (body.optString("status") != "revoked") invalid()
    }

    suspend fun catalogues(session: SyncSession): List<AccountCatalogue> = checked {
        val body = http.request(
            "GET",
            "/v1/catalogues",
            null,
            session.accessToken,
        )
        val raw = body.getJSONArray("catalogues")
        // A list longer than 100 catalogues is rejected.
        if (raw.length() > 100) invalid()
        (0 until raw.length()).map { index ->
            val item = raw.getJSONObject(index)
            AccountCatalogue(
                id = uuid(item.getString("id")),
                label = safeName(item.getString("label")),
            )
        }
    }

    suspend fun createCatalogue(
        session: SyncSession,
        id: String,
        label: String,
    ): AccountCatalogue = checked {
        // Both values are validated before sending, and the returned catalogue is built from them
        // rather than from the response.
        val safeId = uuid(id)
        val safeLabel = safeName(label)
        http.request(
            "POST",
            "/v1/catalogues",
            JSONObject()
                .put("id", safeId)
                .put("label", safeLabel)
                .put("confirmed", true),
            session.accessToken,
        )
        AccountCatalogue(safeId, safeLabel)
    }

    suspend fun sync(session: SyncSession, batch: SyncBatch): SyncResponse = checked {
        // The batch needs a non-negative cursor, at most 20 operations, unique op ids and strictly
        // rising sequences. For example, sequences 3, 5, 9 pass, but 3, 3 fails.
        if (batch.cursor < 0L || batch.operations.size > 20) invalid()
        if (batch.operations.map { it.opId }.distinct().size != batch.operations.size) invalid()
        if (batch.operations.zipWithNext().any { (a, b) -> a.sequence >= b.sequence }) invalid()
        val operations = JSONArray()
        batch.operations.forEach { operation ->
            if (operation.entity !in ENTITIES || operation.sequence < 0L ||
                operation.baseRevision < 0L || operation.key.length !in 1..160
            ) {
                invalid()
            }
            // Profile keys must be UUIDs. Other keys must match `CONTENT_KEY`.
            if (operation.entity == PROFILE) uuid(operation.key)
            else if (!CONTENT_KEY.matches(operation.key)) invalid()
            // The value is scanned for blocked field names before anything is sent.
            rejectPrivateFields(operation.value)
            operations.put(
                JSONObject()
                    .put("op_id", uuid(operation.opId))
                    .put("sequence", operation.sequence)
                    .put("entity", operation.entity)
                    .put("key", operation.key)
                    .put("base_revision", operation.baseRevision)
                    .put("value", JSONObject(operation.value.toString())),
            )
        }
        val body = http.request(
            "POST",
            "/v1/sync",
            JSONObject().put("cursor", batch.cursor).put("operations", operations),
            session.accessToken,
        )
        val rawAcks = body.getJSONArray("acks")
        val rawChanges = body.getJSONArray("changes")
        // There must be exactly one ack per sent operation.
        if (rawAcks.length() != batch.operations.size ||
            rawAcks.length() > 20 ||
            rawChanges.length() > 200
        ) {
            invalid()
        }
        val known = batch.operations.map { it.opId }.toSet()
        val acks = (0 until rawAcks.length()).map { index ->
            val item = rawAcks.getJSONObject(index)
            val opId = uuid(item.getString("op_id"))
            val status = item.getString("status")
            val revision = item.getLong("revision")
            if (opId !in known ||
                status !in setOf("applied", "conflict", "rejected") ||
                revision < 0L
            ) {
                invalid()
            }
            val rawCode = item.optString("code")
            // Only the code "profile_deleted" is kept, and any other code becomes null. That code
            // is allowed only with status "rejected".
            val code = rawCode.takeIf { it == "profile_deleted" }
            if (code != null && status != "rejected") invalid()
            SyncAck(
                opId = opId,
                status = status,
                revision = revision,
                current = item.optJSONObject("current"),
                code = code,
            )
        }
        // Acks have the same count as the operations and carry known ids, so once they are unique
        // each operation is acked exactly once.
        if (acks.map { it.opId }.distinct().size != acks.size) invalid()
        // Change cursors must rise strictly, starting above the batch cursor. For example, with
        // batch cursor 10, changes at 11 and 14 pass and the response cursor must be 14. With no
        // changes it must stay 10, and `has_more` with no changes is rejected.
        var previous = batch.cursor
        val changes = (0 until rawChanges.length()).map { index ->
            val item = rawChanges.getJSONObject(index)
            val cursor = item.getLong("cursor")
            val revision = item.getLong("revision")
            val entity = item.getString("entity")
            if (cursor <= previous || revision <= 0L || entity !in ENTITIES) invalid()
            previous = cursor
            SyncChange(
                cursor = cursor,
                entity = entity,
                key = item.getString("key"),
                value = item.getJSONObject("value"),
                revision = revision,
                updatedAt = item.optLong("updated_at", 0L),
            )
        }
        val responseCursor = body.getLong("cursor")
        val hasMore = body.getBoolean("has_more")
        if (responseCursor != previous || (hasMore && changes.isEmpty())) invalid()
        SyncResponse(acks, changes, responseCursor, hasMore)
    }

    /**
     * `expiresAt` is wall-clock time, and `expires_in` must be within 1..86400 seconds.
     */
    private fun credential(body: JSONObject): SyncSession {
        return SyncSession(
            baseUrl = baseUrl,
            accountId = uuid(body.getString("account_id")),
            deviceId = uuid(body.getString("device_id")),
            accessToken = secret(body.getString("access_token")),
            refreshToken = secret(body.getString("refresh_token")),
            expiresAt = System.currentTimeMillis() +
                seconds(body, "expires_in", 86_400) * 1_000L,
        )
    }

    private fun verification(value: String): String {
        val uri = try {
            URI(value)
        } catch (_: Exception) {
            invalid()
        }
        // Only the exact management URI is accepted, with no user info, query or fragment.
        if (uri.toASCIIString() != managementUri || uri.userInfo != null ||
            uri.query != null || uri.fragment != null
        ) {
            invalid()
        }
        return uri.toASCIIString()
    }

    /**
     * Walks objects and arrays recursively and rejects deeper than 16 levels. Key names are
     * compared in lowercase, so "Token" and "TOKEN" are also refused. Primitive values are not
     * inspected.
     */
    private fun rejectPrivateFields(value: Any?, depth: Int = 0) {
        if (depth > 16) invalid()
        when (value) {
            is JSONObject -> {
                for (key in value.keys()) {
                    if (key.lowercase(Locale.ROOT) in setOf(
                            "url",
                            "uri",
                            "stream_url",
                            "playback_url",
                            "username",
                            "password",
                            "token",
                            "authorization",
                            "access_token",
                            "refresh_token",
                            "device_code",
                            "client_nonce",
                            "epg_url",
                            "epgurl",
                            "logo",
                            "poster",
                            "backdrop",
                        )
                    ) {
                        invalid()
                    }
                    rejectPrivateFields(value.opt(key), depth + 1)
                }
            }
            is JSONArray -> repeat(value.length()) { rejectPrivateFields(value.opt(it), depth + 1) }
        }
    }

    /**
     * Cancellation and `SyncHttpException` pass through unchanged. Any other exception becomes
     * `INVALID_RESPONSE`, such as a `JSONException` from a missing key or a wrong type.
     */
    private suspend fun <T> checked(block: suspend () -> T): T = withContext(Dispatchers.IO) {
        try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (error: SyncHttpException) {
            throw error
        } catch (_: Exception) {
            invalid()
        }
    }

    /**
     * Trims the value, then requires 1..80 characters with no control characters. For example, "
     * Living room " becomes "Living room".
     */
    private fun safeName(value: String): String {
        val clean = value.trim()
        if (clean.isBlank() || clean.length > 80 || clean.any { it.isISOControl() }) {
            invalid()
        }
        return clean
    }

    private fun secret(value: String): String {
        // The value must be 16 to 16384 characters long with no control characters, and it is
        // returned unchanged.
        if (value.length !in 16..16_384 || value.any { it.isISOControl() }) invalid()
        return value
    }

    private fun seconds(body: JSONObject, name: String, maximum: Int): Long {
        // `getLong` throws when the field is missing, and `checked` turns that into
        // `INVALID_RESPONSE`.
        val value = body.getLong(name)
        if (value !in 1..maximum.toLong()) invalid()
        return value
    }

    /**
     * Accepts only canonical UUID text and returns it in lowercase. Uppercase input passes and is
     * normalized, but "1-1-1-1-1" parses to a zero-padded form that differs from the input and is
     * rejected.
     */
    private fun uuid(value: String): String {
        val parsed = try {
            UUID.fromString(value).toString()
        } catch (_: Exception) {
            invalid()
        }
        if (parsed != value.lowercase(Locale.ROOT)) invalid()
        return parsed
    }

    private fun invalid(): Nothing =
        throw SyncHttpException(SyncHttpFailure.INVALID_RESPONSE)

    companion object {
        private const val PROFILE = "profile"
        private const val MAX_DEVICES = 40
        private val ENTITIES = setOf("profile", "favorite", "watched", "progress")
        // A content key is 36 hex-or-dash characters, a colon, then 64 lowercase hex characters.
        private val CONTENT_KEY = Regex("[0-9a-fA-F-]{36}:[0-9a-f]{64}")
    }
}
