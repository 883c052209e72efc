/*
 * Runs AccountController and SyncCoordinator against a local SyncServer, reached through the QA
 * endpoint hook. Raw HTTP calls act as a second device paired to the same account. The main test
 * imports a playlist, pairs, confirms profiles and creates a catalogue. It then syncs favourites
 * and progress, checks the token refresh, builds a profile-rename conflict from the other device,
 * resolves it, and unlinks. The other test swaps the endpoint for a server that always answers
 * 503. act retries controller actions because the controller drops one requested while another
 * runs, and screen waits for an idle screen state.
 */
package br.com.bravitro.sync

import android.net.Uri
import br.com.bravitro.data.AppRepository
import br.com.bravitro.data.ContentKind
import br.com.bravitro.data.SeriesIdentity
import br.com.bravitro.data.TransferControl
import br.com.bravitro.stubs.SyncServer
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val app = RuntimeEnvironment.getApplication()
    private val repository = AppRepository.get(app)
    private val server = SyncServer().apply { start() }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * It is a var so a test can close it and point the coordinator at another server. stop closes
     * whichever handle is current.
     */
    private var qa = SyncCoordinator.useQaEndpointForTests(server.baseUrl)
    private val controller = AccountController(SyncCoordinator.get(app), scope)

    /**
     * The controller and its scope stop first, so no work is still calling the endpoint or server
     * when they close.
     */
    @After fun stop() {
        controller.stop()
        scope.cancel()
        qa.close()
        server.close()
    }

    private fun screen(condition: (AccountScreen) -> Boolean): AccountScreen = runBlocking {
        // It waits for the first idle screen that meets the condition. After 30 s the null result
        // becomes an AssertionError showing the last screen.
        withTimeoutOrNull(30_000) { controller.screen.first { !it.working && condition(it) } }
    } ?: throw AssertionError("screen stayed at ${controller.screen.value}")

    /**
     * The controller drops an action asked for while another finishes, so it is asked again until
     * the screen shows [until] with no action running. A new revision is no proof that it ran.
     */
    private fun act(action: AccountController.() -> Unit, until: (AccountScreen) -> Boolean): AccountScreen = runBlocking {
        repeat(20) {
            controller.action()
            // A dropped action shows neither its work nor its result.
            if (withTimeoutOrNull(500) { controller.screen.first { it.working || until(it) } } != null) {
                // Once the screen is idle it is returned only if until holds. Otherwise the action
                // is asked for again, up to 20 times.
                withTimeoutOrNull(30_000) { controller.screen.first { !it.working } }?.takeIf(until)?.let { return@runBlocking it }
            }
        }
        throw AssertionError("screen stayed at ${controller.screen.value}")
    }

    /** A JSON call to the stand-in, as another device of the account would make it. */
    private fun call(method: String, route: String, body: JSONObject? = null, token: String? = null): JSONObject {
        val connection = URL(server.baseUrl + route).openConnection() as HttpURLConnection
        connection.requestMethod = method
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        // A status outside 2xx fails the test with the route as the message.
        assertTrue(route, connection.responseCode in 200..299)
        // An empty body is read as an empty JSON object, so callers always get a JSONObject.
        return connection.inputStream.bufferedReader().readText().ifEmpty { "{}" }.let(::JSONObject)
    }

    private fun otherDevice(): String {
        // Each pairing gets a fresh request id. The nonce is 64 hex characters.
        val pairing = call("POST", "/v1/pairings", JSONObject().put("request_id", UUID.randomUUID().toString())
            .put("device_name", "Celular").put("client_nonce", "ab".repeat(32)))
        // Approving the user code does what a user would do. The poll then hands back the phone's
        // access token.
        server.approve(pairing.getString("user_code"))
        return call("POST", "/v1/pairings/poll", JSONObject().put("pairing_id", pairing.getString("pairing_id"))
            .put("device_code", pairing.getString("device_code"))).getString("access_token")
    }

    @Test
    fun syncBothWaysRefreshesTheTokenResolvesAConflictAndUnlinks() {
        val profile = runBlocking {
            val playlist = File(app.cacheDir, "lista.m3u")
            // One movie and one series episode, so each catalogPage call below with limit 1 finds
            // exactly one item.
            playlist.writeText("#EXTM3U\n#EXTINF:-1 group-title=\"Filmes\",Filme Sete\nhttp://127.0.0.1/movie/u/p/7.mp4\n" +
                "#EXTINF:-1 group-title=\"Séries\",Mar Azul S01E01\nhttp://127.0.0.1/series/u/p/31.mp4\n")
            repository.importFile(Uri.fromFile(playlist), TransferControl())
            repository.createProfile("Ana", null).id
        }
        // Pairing, profiles and the catalogue as AccountActivityTest goes through them on the screen.
        controller.start()
        // A code asked for while another is shown is the one polled, so approving it links the TV.
        val first = act({ beginPairing("TV") }) { it.pairing != null }.pairing!!.userCode
        // Only the second code is approved, and it must differ from the first. The screen shows
        // linked only if the code being polled is the later one.
        server.approve(act({ beginPairing("Sala") }) { it.pairing?.userCode.let { code -> code != null && code != first } }.pairing!!.userCode)
        screen { it.status.linked }
        act({ confirmProfiles() }) { it.status.profilesConfirmed }
        act({ createCatalogue("Minha lista") }) { it.status.catalogNamespaceId != null }

        val movie = runBlocking { repository.catalogPage(ContentKind.MOVIE, limit = 1) }.items.single().id
        runBlocking {
            repository.toggleFavorite(profile, movie)
            val series = repository.catalogPage(ContentKind.SERIES, limit = 1).items.single()
            // A series favourite is keyed "series:" plus the SeriesIdentity key, not by the
            // episode's id.
            repository.toggleFavorite(profile, "series:" + SeriesIdentity.from(series)!!.key)
            val session = repository.beginPlayback(profile, movie, ContentKind.MOVIE, false)
            repository.saveProgress(profile, movie, 60_000, 3_600_000, ContentKind.MOVIE, session.generation, 0, false)
            // An expired access token is refreshed before the run goes on.
            repository.saveSyncSession(repository.syncSession()!!.copy(expiresAt = 1))
        }
        // The token is read before the sync so the refresh can be detected afterwards.
        val token = runBlocking { repository.syncSession()!!.accessToken }
        assertEquals("As alterações recebidas e enviadas foram confirmadas.", act({ syncNow() }) { it.feedback.startsWith("As alterações") }.feedback)
        assertNotEquals(token, runBlocking { repository.syncSession()!!.accessToken })

        val phone = otherDevice()
        // Cursor 0 with no operations pulls every change the account holds, as the phone sees
        // them.
        val changes = call("POST", "/v1/sync", JSONObject().put("cursor", 0).put("operations", JSONArray()), phone).getJSONArray("changes")
        val seen = (0 until changes.length()).map { changes.getJSONObject(it) }
        assertTrue(seen.map { it.getString("entity") }.containsAll(listOf("profile", "progress")))
        // Both favourites arrive with their content kind, and sorting makes the comparison
        // independent of order.
        assertEquals(listOf("MOVIE", "SERIES"), seen.filter { it.getString("entity") == "favorite" }
            .map { it.getJSONObject("value").getJSONObject("content").getString("kind") }.sorted())
        // The last profile change carries the newest revision, which the phone's rename uses as
        // its base.
        val stored = seen.last { it.getString("entity") == "profile" }

        // The phone renames the profile; this TV renames it too before it hears of that.
        call("POST", "/v1/sync", JSONObject().put("cursor", changes.length()).put("operations", JSONArray().put(
            JSONObject().put("op_id", UUID.randomUUID().toString()).put("sequence", 1).put("entity", "profile").put("key", profile)
                .put("base_revision", stored.getLong("revision")).put("value", JSONObject(stored.getJSONObject("value").toString()).put("name", "Ana Paula")),
        )), phone)
        // The TV renames the profile before syncing, so both sides changed it since the same
        // revision.
        runBlocking { repository.renameProfile(profile, "Aninha") }
        val conflict = act({ syncNow() }) { it.conflicts.isNotEmpty() }.conflicts.single()
        // The conflict describes the local side by this TV's name for the profile.
        assertEquals("profile" to "Aninha", conflict.entity to conflict.localDescription)
        // useLocal = false keeps the phone's name.
        assertEquals(listOf("Ana Paula"), act({ resolve(conflict, useLocal = false) }) { it.conflicts.isEmpty() }.profileNames)
        assertTrue(SyncCoordinator.get(app).changesVersion() > 0)

        assertFalse(act({ revokeSelf() }) { it.feedback.startsWith("Esta TV foi desvinculada") }.status.linked)
    }

    @Test
    fun aServerErrorShowsTheServiceText() {
        // Port 0 takes a free port. Every route answers 503 with no body (length -1).
        val failing = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(503, -1); it.close() }
            start()
        }
        qa.close()
        qa = SyncCoordinator.useQaEndpointForTests("http://127.0.0.1:${failing.address.port}")
        // The expected feedback is the message SyncHttpException gives for SyncHttpFailure.SERVER.
        assertEquals(SyncHttpException(SyncHttpFailure.SERVER).message, act({ beginPairing("Sala") }) { it.feedback.isNotEmpty() }.feedback)
        failing.stop(0)
    }
}
