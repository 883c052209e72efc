// Stand-in for the account sync service at SyncHttpClient.PRODUCTION_BASE, which can't be had here.
// A JDK HTTP server on 127.0.0.1 (random port) keeping one account in memory: pairings, devices,
// tokens, catalogues, revisioned entities and the account's change log, answering the routes that
// SyncApi calls. Tests and the app's start point the app at it through
// SyncCoordinator.useQaEndpointForTests(baseUrl). Pairing approval is sign-in: a user code is
// approved through POST /activate (form or JSON body `user_code`), or approve() from code.
package br.com.bravitro.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SyncServer : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), 0), 0)

    // No base path: routes are appended to it as they are, and verification_uri is baseUrl + "/activate".
    val baseUrl = "http://127.0.0.1:${server.address.port}"

    private class Device(val id: String, var name: String, var lastSeenAt: Long, var revoked: Boolean = false)
    private class Grant(val deviceId: String, val access: String, val refresh: String, val accessUntil: Long, val refreshUntil: Long) {
        // Set once this refresh token is used, so a retry carrying the same request id gets the same answer.
        var next: Grant? = null
        var nextRequestId: String? = null
    }
    private class Pairing(val id: String, val requestId: String, val nonce: String, val name: String, val userCode: String, val deviceCode: String, val expiresAt: Long) {
        var status = "pending"
        var grant: Grant? = null
    }
    private class Entry(val revision: Long, val value: JSONObject)
    private class HttpError(val status: Int, message: String) : Exception(message)
    private class Reply(val status: Int, val body: String?, val type: String = JSON_TYPE)

    private val random = SecureRandom()
    private val accountId = UUID.randomUUID().toString()
    private val pairings = LinkedHashMap<String, Pairing>()
    private val devices = LinkedHashMap<String, Device>()
    private val byAccess = HashMap<String, Grant>()
    private val byRefresh = HashMap<String, Grant>()
    private val catalogues = LinkedHashMap<String, String>()
    private val entries = HashMap<Pair<String, String>, Entry>()
    private val log = ArrayList<JSONObject>()
    private val appliedAcks = HashMap<String, JSONObject>()

    init {
        server.createContext("/") { exchange -> handle(exchange) }
    }

    fun start() = server.start()

    override fun close() = server.stop(0)

    /** Approves a pending pairing by its user code, as POST /activate does; false when no pending code matches. */
    fun approve(userCode: String): Boolean = synchronized(this) {
        val code = userCode.trim().uppercase(Locale.ROOT)
        val pairing = pairings.values.firstOrNull { it.userCode == code && it.state() == "pending" } ?: return false
        val device = Device(UUID.randomUUID().toString(), pairing.name, now()).also { devices[it.id] = it }
        pairing.grant = issue(device.id)
        pairing.status = "approved"
        true
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val bytes = exchange.requestBody.readNBytes(MAX_BODY + 1)
            if (bytes.size > MAX_BODY) throw HttpError(413, "body too large")
            synchronized(this) { route(exchange, String(bytes, Charsets.UTF_8)) }
        } catch (error: HttpError) {
            Reply(error.status, JSONObject().put("error", error.message).toString())
        } catch (error: JSONException) {
            Reply(400, JSONObject().put("error", "bad json: ${error.message}").toString())
        } catch (error: Exception) {
            Reply(500, JSONObject().put("error", error.toString()).toString())
        }
        try {
            if (reply.body == null) {
                exchange.sendResponseHeaders(reply.status, -1)
            } else {
                val bytes = reply.body.toByteArray(Charsets.UTF_8)
                exchange.responseHeaders.set("Content-Type", reply.type)
                exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
                exchange.responseBody.write(bytes)
            }
        } finally {
            exchange.close()
        }
    }

    private fun route(exchange: HttpExchange, text: String): Reply {
        val method = exchange.requestMethod
        val path = exchange.requestURI.rawPath
        val deviceId = DEVICE_ROUTE.matchEntire(path)?.groupValues?.get(1)
        fun body() = JSONObject(text)
        fun caller() = authenticate(exchange.requestHeaders.getFirst("Authorization"))
        val answer: JSONObject? = when {
            // The address the TV shows: a person opens it and confirms the code there.
            path == "/activate" && method == "GET" -> return Reply(200, ACTIVATE_PAGE, "text/html; charset=utf-8")
            path == "/activate" && method == "POST" -> activate(exchange, text)
            path == "/v1/pairings" && method == "POST" -> startPairing(body())
            path == "/v1/pairings/poll" && method == "POST" -> pairing(body()).let { pairing ->
                val state = pairing.state()
                val grant = pairing.grant
                (if (state == "approved" && grant != null) credential(grant) else JSONObject())
                    .put("status", state).put("interval", INTERVAL_S)
            }
            path == "/v1/pairings/cancel" && method == "POST" -> pairing(body()).let { pairing ->
                if (pairing.state() == "pending") pairing.status = "denied"
                JSONObject().put("status", "denied")
            }
            path == "/v1/token/refresh" && method == "POST" -> refresh(body())
            path == "/v1/account" && method == "GET" -> JSONObject()
                .put("account_id", accountId)
                .put("device_id", caller().id)
                .put("capabilities", JSONObject().put("profile_avatar", true).put("profile_soft_delete", true))
            path == "/v1/devices" && method == "GET" -> listDevices(caller(), form(exchange.requestURI.rawQuery.orEmpty()))
            deviceId != null && method == "PATCH" -> {
                caller()
                device(deviceId).name = name(body().getString("name"))
                null
            }
            deviceId != null && method == "DELETE" -> {
                caller()
                revoke(device(deviceId))
                JSONObject().put("status", "revoked")
            }
            path == "/v1/catalogues" && method == "GET" -> {
                caller()
                JSONObject().put("catalogues", JSONArray(catalogues.map { JSONObject().put("id", it.key).put("label", it.value) }))
            }
            path == "/v1/catalogues" && method == "POST" -> {
                caller()
                return createCatalogue(body())
            }
            path == "/v1/sync" && method == "POST" -> {
                caller()
                sync(body())
            }
            else -> throw HttpError(404, "no route $method $path")
        }
        return if (answer == null) Reply(204, null) else Reply(200, answer.toString())
    }

    private fun activate(exchange: HttpExchange, text: String): JSONObject {
        val json = exchange.requestHeaders.getFirst("Content-Type").orEmpty().contains("json")
        val code = if (json) JSONObject(text).getString("user_code") else form(text)["user_code"].orEmpty()
        if (!approve(code)) throw HttpError(404, "unknown or expired code")
        return JSONObject().put("status", "approved")
    }

    private fun startPairing(body: JSONObject): JSONObject {
        val requestId = canonical(body.getString("request_id"))
        val name = name(body.getString("device_name"))
        val nonce = body.getString("client_nonce")
        if (!NONCE.matches(nonce)) throw HttpError(400, "client_nonce must be 64 hex digits")
        // The client reuses request id and nonce when it asks again for the same name, so a retry
        // gets the code it was already shown.
        val pairing = pairings.values.firstOrNull { it.requestId == requestId && it.nonce == nonce && it.name == name && it.state() == "pending" }
            ?: Pairing(UUID.randomUUID().toString(), requestId, nonce, name, userCode(), token(), now() + PAIRING_TTL_S * 1000)
                .also { pairings[it.id] = it }
        return JSONObject()
            .put("pairing_id", pairing.id)
            .put("user_code", pairing.userCode)
            .put("device_code", pairing.deviceCode)
            .put("verification_uri", "$baseUrl/activate")
            .put("expires_in", ((pairing.expiresAt - now()) / 1000).coerceIn(1, PAIRING_TTL_S))
            .put("interval", INTERVAL_S)
    }

    private fun pairing(body: JSONObject): Pairing {
        val pairing = pairings[body.getString("pairing_id")]
        if (pairing == null || pairing.deviceCode != body.getString("device_code")) throw HttpError(404, "unknown pairing")
        return pairing
    }

    private fun Pairing.state() = if (status == "pending" && now() >= expiresAt) "expired" else status

    private fun refresh(body: JSONObject): JSONObject {
        val requestId = canonical(body.getString("request_id"))
        val grant = byRefresh[body.getString("refresh_token")] ?: throw HttpError(401, "unknown refresh token")
        grant.next?.let { next ->
            // A used refresh token only answers the retry of the request that used it, while the
            // credential it issued is still live.
            if (grant.nextRequestId == requestId && byAccess[next.access] === next) return credential(next)
            throw HttpError(401, "refresh token already used")
        }
        if (grant.refreshUntil <= now() || devices[grant.deviceId]?.revoked != false) throw HttpError(401, "refresh token expired")
        byAccess.remove(grant.access)
        return credential(issue(grant.deviceId).also { grant.next = it; grant.nextRequestId = requestId })
    }

    private fun issue(deviceId: String): Grant {
        val now = now()
        return Grant(deviceId, token(), token(), now + ACCESS_TTL_S * 1000, now + REFRESH_TTL_S * 1000)
            .also { byAccess[it.access] = it; byRefresh[it.refresh] = it }
    }

    private fun credential(grant: Grant) = JSONObject()
        .put("account_id", accountId)
        .put("device_id", grant.deviceId)
        .put("access_token", grant.access)
        .put("refresh_token", grant.refresh)
        .put("expires_in", ((grant.accessUntil - now()) / 1000).coerceIn(1, ACCESS_TTL_S))

    private fun authenticate(header: String?): Device {
        val token = header?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")
        val grant = token?.let { byAccess[it] }?.takeIf { it.accessUntil > now() } ?: throw HttpError(401, "missing or unknown token")
        val device = devices[grant.deviceId]?.takeIf { !it.revoked } ?: throw HttpError(401, "device revoked")
        device.lastSeenAt = now()
        return device
    }

    private fun device(id: String) = devices[canonical(id)] ?: throw HttpError(404, "unknown device")

    private fun revoke(device: Device) {
        device.revoked = true
        byAccess.values.removeAll { it.deviceId == device.id }
        byRefresh.values.removeAll { it.deviceId == device.id }
    }

    private fun listDevices(caller: Device, query: Map<String, String>): JSONObject {
        val limit = query["limit"]?.let { it.toIntOrNull()?.takeIf { value -> value in 1..MAX_DEVICES } ?: throw HttpError(400, "bad limit") } ?: MAX_DEVICES
        val all = devices.values.toList()
        val start = query["after"]?.let { after ->
            val id = canonical(after)
            all.indexOfFirst { it.id == id }.takeIf { it >= 0 }?.plus(1) ?: throw HttpError(400, "unknown after")
        } ?: 0
        val page = all.drop(start).take(limit)
        return JSONObject()
            .put("devices", JSONArray(page.map {
                JSONObject().put("id", it.id).put("name", it.name).put("is_current", it.id == caller.id)
                    .put("status", if (it.revoked) "revoked" else "active").put("last_seen_at", it.lastSeenAt)
            }))
            .put("next_after", if (start + page.size < all.size) page.last().id else JSONObject.NULL)
    }

    private fun createCatalogue(body: JSONObject): Reply {
        val id = canonical(body.getString("id"))
        val label = name(body.getString("label"))
        val answer = JSONObject().put("id", id).put("label", label).toString()
        // The client reuses its id on retry: the same id and label is the same catalogue.
        return when (catalogues[id]) {
            label -> Reply(200, answer)
            null -> if (catalogues.size >= MAX_CATALOGUES) throw HttpError(409, "too many catalogues")
                else Reply(201, answer).also { catalogues[id] = label }
            else -> throw HttpError(409, "catalogue id already used with another label")
        }
    }

    private fun sync(body: JSONObject): JSONObject {
        val cursor = body.getLong("cursor")
        if (cursor !in 0..log.size.toLong()) throw HttpError(400, "unknown cursor")
        val raw = body.getJSONArray("operations")
        if (raw.length() > MAX_OPERATIONS) throw HttpError(400, "too many operations")
        val operations = (0 until raw.length()).map { raw.getJSONObject(it) }
        // Everything is checked before anything is stored, so a refused batch changes nothing.
        var previous = -1L
        operations.forEach { op ->
            canonical(op.getString("op_id"))
            val sequence = op.getLong("sequence")
            if (sequence <= previous) throw HttpError(400, "sequences must rise")
            previous = sequence
            val entity = op.getString("entity")
            val key = op.getString("key")
            if (entity !in ENTITIES) throw HttpError(400, "unknown entity")
            if (entity != "profile" && !CONTENT_KEY.matches(key)) throw HttpError(400, "bad key")
            val value = op.getJSONObject("value")
            if (canonical(profileOf(entity, key)) != value.optString("profile_id")) throw HttpError(400, "profile_id does not match key")
            if (op.getLong("base_revision") < 0) throw HttpError(400, "bad base_revision")
            if (value.toString().toByteArray(Charsets.UTF_8).size > MAX_VALUE) throw HttpError(400, "value too large")
            rejectPrivateFields(value, 0)
        }
        if (operations.map { it.getString("op_id") }.toSet().size != operations.size) throw HttpError(400, "duplicate op_id")
        // A retried op (its answer was lost) gets its first ack back instead of a conflict with itself.
        val acks = JSONArray(operations.map { appliedAcks[it.getString("op_id")] ?: apply(it) })
        // Every change after the cursor is returned, the caller's own too: the client needs dense cursors.
        val end = minOf(log.size, cursor.toInt() + MAX_CHANGES)
        return JSONObject()
            .put("acks", acks)
            .put("changes", JSONArray(log.subList(cursor.toInt(), end)))
            .put("cursor", end.toLong())
            .put("has_more", end < log.size)
    }

    private fun apply(op: JSONObject): JSONObject {
        val opId = op.getString("op_id")
        val entity = op.getString("entity")
        val key = op.getString("key")
        val stored = entries[entity to key]
        val revision = stored?.revision ?: 0L
        fun ack(status: String, revision: Long) = JSONObject().put("op_id", opId).put("status", status).put("revision", revision)
        // A deleted profile takes no more viewing data until it is restored.
        if (entity != "profile" && entries["profile" to profileOf(entity, key)]?.value?.optBoolean("deleted") == true) {
            return ack("rejected", revision).put("code", "profile_deleted")
        }
        if (op.getLong("base_revision") != revision) {
            return ack("conflict", revision)
                .put("current", JSONObject().put("revision", revision).put("value", stored?.value ?: JSONObject.NULL))
        }
        val value = op.getJSONObject("value")
        entries[entity to key] = Entry(revision + 1, value)
        log.add(
            JSONObject().put("cursor", log.size + 1L).put("entity", entity).put("key", key).put("value", value)
                .put("revision", revision + 1).put("updated_at", now()),
        )
        return ack("applied", revision + 1).also { appliedAcks[opId] = it }
    }

    private fun rejectPrivateFields(value: Any?, depth: Int) {
        if (depth > MAX_DEPTH) throw HttpError(400, "value nested too deeply")
        when (value) {
            is JSONObject -> for (key in value.keys()) {
                if (key.lowercase(Locale.ROOT) in PRIVATE_FIELDS) throw HttpError(400, "private field $key")
                rejectPrivateFields(value.opt(key), depth + 1)
            }
            is JSONArray -> for (index in 0 until value.length()) rejectPrivateFields(value.opt(index), depth + 1)
        }
    }

    private fun profileOf(entity: String, key: String) = if (entity == "profile") key else key.substringBefore(':')

    // Ids are canonical lowercase UUIDs, as the client demands of every id it reads.
    private fun canonical(value: String): String {
        val parsed = try { UUID.fromString(value).toString() } catch (_: IllegalArgumentException) { null }
        if (parsed != value) throw HttpError(400, "not a lowercase UUID: $value")
        return value
    }

    // Names and labels follow the client's rule: trimmed, 1..80 characters, no control characters.
    private fun name(value: String): String {
        val clean = value.trim()
        if (clean.isEmpty() || clean.length > 80 || clean.any { it.isISOControl() }) throw HttpError(400, "bad name")
        return clean
    }

    private fun form(text: String): Map<String, String> = text.split('&').filter { it.isNotEmpty() }.associate {
        val parts = it.split('=', limit = 2)
        URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
    }

    private fun token(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

    private fun userCode(): String {
        while (true) {
            val raw = String(CharArray(8) { CODE_CHARS[random.nextInt(CODE_CHARS.length)] })
            val code = raw.take(4) + "-" + raw.drop(4)
            if (pairings.values.none { it.userCode == code && it.state() == "pending" }) return code
        }
    }

    private fun now() = System.currentTimeMillis()

    private companion object {
        const val JSON_TYPE = "application/json; charset=utf-8"
        const val MAX_BODY = 256 * 1024
        const val MAX_VALUE = 8192
        const val MAX_DEPTH = 16
        const val MAX_OPERATIONS = 20
        const val MAX_CHANGES = 200
        const val MAX_DEVICES = 40
        const val MAX_CATALOGUES = 100
        const val PAIRING_TTL_S = 600L
        const val INTERVAL_S = 5
        // Longer than the client's 60 s renewal margin, shorter than its 86 400 s ceiling.
        const val ACCESS_TTL_S = 3600L
        const val REFRESH_TTL_S = 30L * 86_400L
        const val CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        val DEVICE_ROUTE = Regex("/v1/devices/([^/]+)")
        val CONTENT_KEY = Regex("[0-9a-f-]{36}:[0-9a-f]{64}")
        val NONCE = Regex("[0-9a-f]{64}")
        val ENTITIES = setOf("profile", "favorite", "watched", "progress")
        val PRIVATE_FIELDS = setOf(
            "url", "uri", "stream_url", "playback_url", "username", "password", "token", "authorization",
            "access_token", "refresh_token", "device_code", "client_nonce", "epg_url", "epgurl", "logo", "poster", "backdrop",
        )
        const val ACTIVATE_PAGE = "<!doctype html><meta charset=\"utf-8\"><title>Vincular TV</title>" +
            "<form method=\"post\" action=\"/activate\"><label>Código mostrado na TV <input name=\"user_code\" autofocus></label> " +
            "<button>Confirmar</button></form>"
    }
}
