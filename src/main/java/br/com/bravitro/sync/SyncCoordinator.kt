/*
 * Runs all sync work for the app through one shared instance, with a single Mutex (lane) so that
 * batch runs, pairing saves, confirmations, conflict resolution and authenticated account calls
 * never overlap. A synchronize run checks setup and backoff, gets a fresh or refreshed session,
 * checks that the server supports profile lifecycle, then sends repository batches and applies
 * each response. On AUTH_REQUIRED, each call site refreshes the credential once and retries, and
 * the refreshed session is stored. Steps that change local state compare the local projection
 * version before and after to bump a counter that observers collect.
 */
package br.com.bravitro.sync

import android.content.Context
import br.com.bravitro.data.AppRepository
import br.com.bravitro.data.Profile
import br.com.bravitro.data.SyncConflictSummary
import br.com.bravitro.data.SyncFailureKind
import br.com.bravitro.data.SyncInstallation
import br.com.bravitro.data.SyncSession
import br.com.bravitro.data.SyncState
import java.io.Closeable
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Built only through get, so one instance per process owns the lock and the change counter. The
 * repository comes from the application context.
 */
class SyncCoordinator private constructor(context: Context) {
    internal val repository = AppRepository.get(context.applicationContext)
    /**
     * Held for a whole synchronize run and for every authenticated call. synchronize uses tryLock,
     * so a second concurrent run returns PENDING instead of waiting.
     */
    private val lane = Mutex()
    /**
     * A counter, not a snapshot: it goes up by one each time publish sees the local projection
     * version change, for example 0 to 1 after a batch that changed local data.
     */
    private val visibleChanges = MutableStateFlow(0L)
    val changes: StateFlow<Long> = visibleChanges.asStateFlow()

    fun changesVersion(): Long = visibleChanges.value
    fun isServerActive(): Boolean = PRODUCTION_ENABLED
    internal fun managementUri(): String = "${endpoint()}/activate"

    internal suspend fun state(): SyncState = repository.syncState()
    internal suspend fun installation(): SyncInstallation = repository.syncInstallation()
    internal suspend fun profiles(): List<Profile> = repository.load().profiles
    internal suspend fun conflicts(): List<SyncConflictSummary> = repository.syncConflicts(20)

    /**
     * Folds transport failures into four stored kinds. Any value not listed here, such as CONFLICT
     * or NOT_ACTIVE, is stored as PROTOCOL.
     */
    internal suspend fun recordFailure(failure: SyncHttpFailure) {
        val kind = when (failure) {
            SyncHttpFailure.AUTH_REQUIRED, SyncHttpFailure.ACCESS_DENIED -> SyncFailureKind.AUTH
            SyncHttpFailure.CONNECTION, SyncHttpFailure.TIMEOUT -> SyncFailureKind.NETWORK
            SyncHttpFailure.SERVER, SyncHttpFailure.RATE_LIMITED -> SyncFailureKind.SERVER
            else -> SyncFailureKind.PROTOCOL
        }
        repository.recordSyncFailure(kind)
    }

    suspend fun synchronize(): SyncRunResult {
        if (!isServerActive()) return SyncRunResult.IDLE
        // tryLock does not suspend, and the try that owns the finally unlock starts only after it
        // succeeds, so the lane is released only by the run that took it.
        if (!lane.tryLock()) return SyncRunResult.PENDING
        return try {
            var before = repository.syncState()
            // Early returns inside this try still run the finally block, so the lane is released
            // on every path.
            if (!before.linked || !before.profilesConfirmed || before.catalogNamespaceId == null) {
                // Nothing is synchronized until setup has been confirmed.
                return SyncRunResult.IDLE
            } else {
                if (before.conflictCount > 0) return SyncRunResult.CONFLICT
                val now = System.currentTimeMillis()
                // nextRetryAt is a backoff time in milliseconds. A run before that time returns
                // IDLE without recording a start.
                if (before.nextRetryAt > now) return SyncRunResult.IDLE
                repository.recordSyncStarted()
            }
            // Throws AUTH_REQUIRED when no session is stored or the stored one belongs to another
            // endpoint. The outer catch turns that into an AUTH_REQUIRED result.
            var session = validSession()
            val api = api(session.baseUrl)
            // The capability probe is retried once with a refreshed credential after
            // AUTH_REQUIRED. A second failure goes to the outer catch.
            val supported = try {
                api.supportsProfileLifecycle(session)
            } catch (error: SyncHttpException) {
                if (error.failure != SyncHttpFailure.AUTH_REQUIRED) throw error
                val current = repository.syncSession() ?: throw error
                session = refresh(current)
                api.supportsProfileLifecycle(session)
            }
            // A server without profile lifecycle support is treated as a server failure, so SERVER
            // is recorded and the run ends RETRYABLE.
            if (!supported) throw SyncHttpException(SyncHttpFailure.SERVER)
            // Bounds a run to ten request and response rounds. If the loop ends without an early
            // return, the run reports PENDING.
            repeat(10) {
                val batch = repository.syncBatch(20)
                val response = try {
                    api.sync(session, batch)
                } catch (error: SyncHttpException) {
                    if (error.failure != SyncHttpFailure.AUTH_REQUIRED) throw error
                    val current = repository.syncSession() ?: throw error
                    // Later batches keep using the refreshed credential.
                    session = refresh(current)
                    api.sync(session, batch)
                }
                val state = repository.applySyncResponse(response)
                publish(before, state)
                // Moving the baseline forward makes each publish compare one batch with the one
                // before it.
                before = state
                if (state.conflictCount > 0) return SyncRunResult.CONFLICT
                if (!response.hasMore && state.pendingCount == 0) return SyncRunResult.SUCCESS
                // The server has nothing more, yet local work remains and the batch was empty, so
                // nothing can be sent now. Stopping here avoids looping on empty requests.
                if (!response.hasMore && batch.operations.isEmpty()) return SyncRunResult.PENDING
            }
            SyncRunResult.PENDING
        } catch (error: CancellationException) {
            // Return the local protocol to a retryable state while still
            // honoring the surrounding coroutine cancellation.
            withContext(NonCancellable + Dispatchers.IO) {
                repository.recordSyncFailure(SyncFailureKind.NETWORK)
            }
            throw error
        } catch (error: SyncHttpException) {
            // The failure is recorded first and then mapped to a result. A server CONFLICT gives a
            // CONFLICT result but is stored as PROTOCOL.
            recordFailure(error.failure)
            when (error.failure) {
                SyncHttpFailure.AUTH_REQUIRED, SyncHttpFailure.ACCESS_DENIED -> SyncRunResult.AUTH_REQUIRED
                SyncHttpFailure.CONFLICT -> SyncRunResult.CONFLICT
                else -> SyncRunResult.RETRYABLE
            }
        } catch (_: Exception) {
            // Any other exception, such as a repository error, is stored as PROTOCOL and reported
            // as retryable.
            repository.recordSyncFailure(SyncFailureKind.PROTOCOL)
            SyncRunResult.RETRYABLE
        } finally {
            lane.unlock()
        }
    }

    /**
     * Stores the new name locally before asking the server to start pairing. This does not take
     * the lane.
     */
    internal suspend fun beginPairing(name: String, requestId: String, clientNonce: String): PairingTicket {
        requireActive()
        repository.renameSyncInstallation(name)
        return api().startPairing(requestId, name, clientNonce)
    }

    internal suspend fun pollPairing(
        ticket: PairingTicket,
        stillCurrent: () -> Boolean,
    ): PairingPoll {
        requireActive()
        val response = api().poll(ticket)
        // Recovery may only revoke the exact credential returned by this
        // poll. The session is saved under the same lock that linearizes
        // local changes, and only while the poll is still current.
        ticket.deliveredSession = response.session
        // A poll without a session is returned unchanged. deliveredSession is set even if
        // stillCurrent later turns out false, so discardPairingSession can still find that
        // session.
        val session = response.session ?: return response
        lane.withLock {
            if (!stillCurrent()) return response
            val before = repository.syncState()
            repository.saveSyncSession(session)
            publish(before, repository.syncState())
        }
        return response
    }

    /**
     * Clears the stored session only when it matches the one this ticket delivered, so a newer
     * pairing's session is left alone. The match is checked again under the lock because the
     * session may change while waiting.
     */
    internal suspend fun discardPairingSession(ticket: PairingTicket) {
        val issued = ticket.deliveredSession ?: return
        // Do not block behind unrelated synchronization or repository I/O;
        // bail out when this is provably no longer the active credential.
        val observed = repository.syncSession() ?: return
        if (!issued.isSameAs(observed)) return
        lane.withLock {
            val current = repository.syncSession() ?: return
            if (!issued.isSameAs(current)) return
            val before = repository.syncState()
            repository.clearSyncSession()
            publish(before, repository.syncState())
        }
    }

    /**
     * Identity ignores tokens and expiry, so a refreshed copy of the delivered session still
     * counts as the same credential.
     */
    private fun SyncSession.isSameAs(other: SyncSession): Boolean =
        other.baseUrl == baseUrl &&
            other.accountId == accountId &&
            other.deviceId == deviceId

    internal suspend fun cancelPairing(ticket: PairingTicket) {
        requireActive()
        api().cancelPairing(ticket)
    }

    internal suspend fun devices(after: String? = null): DevicePage =
        authenticated { current, client -> client.devices(current, after = after) }

    internal suspend fun catalogues(): List<AccountCatalogue> =
        authenticated { current, client -> client.catalogues(current) }

    /**
     * The local name changes only if the server call returns normally. If the first attempt fails
     * with AUTH_REQUIRED, authenticated runs both steps again with a refreshed session.
     */
    internal suspend fun rename(name: String) {
        authenticated { current, client ->
            client.rename(current, name)
            repository.renameSyncInstallation(name)
        }
    }

    /**
     * The local session is cleared only after the server accepts the revocation. The state change
     * is then published.
     */
    internal suspend fun revokeSelf() {
        authenticated { current, client ->
            client.revokeSelf(current)
            val before = repository.syncState()
            repository.clearSyncSession()
            publish(before, repository.syncState())
        }
    }

    /**
     * synchronize stays IDLE until profilesConfirmed is set and a catalogNamespaceId is present.
     * Holding the lane keeps these flags from changing during a run.
     */
    internal suspend fun confirmProfiles() = lane.withLock {
        val before = repository.syncState()
        repository.confirmSyncProfiles()
        publish(before, repository.syncState())
    }

    internal suspend fun confirmCatalogue(id: String) = lane.withLock {
        val before = repository.syncState()
        repository.confirmSyncCatalogNamespace(id)
        publish(before, repository.syncState())
    }

    internal suspend fun createCatalogue(label: String, requestId: String) = authenticated { current, client ->
        client.createCatalogue(current, requestId, label)
    }

    /**
     * While conflictCount is above zero, synchronize returns CONFLICT before sending anything, so
     * resolving conflicts here is what lets runs go on.
     */
    internal suspend fun resolveConflict(operationId: String, useLocal: Boolean) = lane.withLock {
        val before = repository.syncState()
        repository.resolveSyncConflict(operationId, useLocal)
        publish(before, repository.syncState())
    }

    /**
     * Runs block under the lane. On AUTH_REQUIRED it refreshes once and runs block again with the
     * same client, so block may run twice and must cope with repeating its side effects. Any other
     * failure, or a second AUTH_REQUIRED, is passed on.
     */
    private suspend fun <T> authenticated(block: suspend (SyncSession, SyncApi) -> T): T = lane.withLock {
        requireActive()
        val session = validSession()
        val client = api(session.baseUrl)
        try {
            block(session, client)
        } catch (error: SyncHttpException) {
            if (error.failure != SyncHttpFailure.AUTH_REQUIRED) throw error
            val current = repository.syncSession() ?: throw error
            block(refresh(current), client)
        }
    }

    /**
     * Refreshes early when the session expires within 60 s. For example, expiresAt of now + 30_000
     * leads to a refresh, while now + 90_000 is returned as is.
     */
    private suspend fun validSession(): SyncSession {
        val session = repository.syncSession()
            ?: throw SyncHttpException(SyncHttpFailure.AUTH_REQUIRED)
        if (session.baseUrl != endpoint()) throw SyncHttpException(SyncHttpFailure.AUTH_REQUIRED)
        if (session.expiresAt > System.currentTimeMillis() + 60_000) return session
        return refresh(session)
    }

    private suspend fun refresh(session: SyncSession): SyncSession {
        if (session.baseUrl != endpoint() || session.refreshToken == null) {
            throw SyncHttpException(SyncHttpFailure.AUTH_REQUIRED)
        }
        // The refresh request ID is created once per session and persisted
        // before the first refresh attempt, so a retried refresh reuses it.
        val refreshable = if (session.refreshRequestId == null) {
            session.copy(refreshRequestId = UUID.randomUUID().toString())
        } else {
            session
        }
        // Reference identity shows whether a new request ID was just stamped. Only then is the
        // session written before the network call.
        if (refreshable !== session) repository.saveSyncSession(refreshable)

        // Makes two attempts. A first CONNECTION or TIMEOUT failure waits one second and retries.
        // Any other failure, or any failure on the second attempt, is rethrown.
        repeat(2) { attempt ->
            try {
                // Refresh against the origin the credential was issued for.
                val client = api(session.baseUrl)
                val refreshed = client.refresh(refreshable)
                repository.saveSyncSession(refreshed)
                return refreshed
            } catch (error: SyncHttpException) {
                if (
                    attempt != 0 ||
                    error.failure !in setOf(
                        SyncHttpFailure.CONNECTION,
                        SyncHttpFailure.TIMEOUT,
                    )
                ) {
                    throw error
                }
            }
            delay(1_000L)
        }
        throw SyncHttpException(SyncHttpFailure.AUTH_REQUIRED)
    }

    /**
     * Only localProjectionVersion is compared. Changes to other state, such as failure records or
     * session data, do not bump the counter.
     */
    private fun publish(before: SyncState, after: SyncState) {
        if (before.localProjectionVersion != after.localProjectionVersion) {
            visibleChanges.value = visibleChanges.value + 1L
        }
    }

    private fun requireActive() {
        if (!isServerActive()) throw SyncHttpException(SyncHttpFailure.NOT_ACTIVE)
    }

    private fun endpoint(): String = qaEndpoint ?: SyncHttpClient.PRODUCTION_BASE
    /**
     * Refuses any base other than the current endpoint, so a session stored for another origin
     * reads as AUTH_REQUIRED. Loopback is allowed only while a QA endpoint is set.
     */
    private fun api(base: String = endpoint()): SyncApi {
        if (base != endpoint()) {
            throw SyncHttpException(SyncHttpFailure.AUTH_REQUIRED)
        }
        return SyncApi(SyncHttpClient(base, allowQaLoopback = qaEndpoint != null))
    }

    companion object {
        @Volatile private var singleton: SyncCoordinator? = null
        @Volatile private var qaEndpoint: String? = null

        // Whether the sync server may be used.
        const val PRODUCTION_ENABLED = true

        /**
         * Double-checked creation: the volatile read skips the lock once set, and the second read
         * inside synchronized stops two instances from being built.
         */
        fun get(context: Context): SyncCoordinator = singleton ?: synchronized(this) {
            singleton ?: SyncCoordinator(context.applicationContext).also { singleton = it }
        }

        /**
         * Test-only: points synchronization at a QA endpoint until the
         * returned handle is closed. The URL is canonicalized and must be
         * loopback HTTP.
         */
        @Throws(SyncHttpException::class)
        internal fun useQaEndpointForTests(url: String): Closeable {
            // The address is canonicalized by the client first, so the loopback prefix check runs
            // on the same form the client will use.
            val canonical = SyncHttpClient(url, allowQaLoopback = true).baseUrl
            require(canonical.startsWith("http://127.0.0.1:")) { "Use somente loopback no QA." }
            // Closing the handle restores the previous value, so nested overrides unwind correctly
            // when they are closed in reverse order.
            val previous = qaEndpoint
            qaEndpoint = canonical
            return Closeable { qaEndpoint = previous }
        }
    }
}
