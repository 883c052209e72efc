/*
 * Keeps the account and pairing screen state in a StateFlow and changes it in response to user
 * calls, a once-per-second clock loop and a pairing poll loop. User actions go through runAction,
 * which launches one job at a time in the given scope and ignores new calls while one is active.
 * It turns failures into feedback text and clears the working flag only for the latest action. The
 * clock loop counts down an open pairing ticket and, with no ticket, periodically rechecks the
 * sync status. The poll loop asks the coordinator about the ticket until it is approved, denied or
 * expired. Pairing epochs and identity checks on the ticket keep late results from replaced
 * attempts out of the screen. start must run before either loop exists, and stop cancels all three
 * jobs.
 */
package br.com.bravitro.sync

import android.os.SystemClock
import br.com.bravitro.data.SyncConflictSummary
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AccountController(private val coordinator: SyncCoordinator, private val scope: CoroutineScope) {
    /**
     * Only serverActive is filled at construction; status, profiles and conflicts keep
     * AccountScreen defaults until loadLocal first runs.
     */
    private val mutable = MutableStateFlow(AccountScreen(serverActive = coordinator.isServerActive()))
    val screen: StateFlow<AccountScreen> = mutable.asStateFlow()
    private var foreground = false
    private var action: Job? = null
    private var polling: Job? = null
    private var clock: Job? = null
    /**
     * requestId and clientNonce stay fixed across repeated beginPairing calls with the same name,
     * and newPairingRequest replaces both on a name change, cancel, expiry or denial.
     */
    private var requestId = UUID.randomUUID().toString()
    private var clientNonce = nonce()
    private var requestName = ""
    private var catalogueLabel = ""
    /**
     * Null means the next createCatalogue draws a fresh request id.
     */
    private var catalogueRequestId: String? = null
    /**
     * deviceAfter is the cursor of the page on screen, and previousPages is a stack of earlier
     * cursors, where null stands for the first page.
     */
    private var deviceAfter: String? = null
    private val previousPages = mutableListOf<String?>()

    // Only the action started last may clear the working flag.
    private var actionEpoch = 0L

    // Bumped whenever a pairing attempt is replaced, so stale poll results are ignored.
    private var pairingEpoch = 0L

    fun start() {
        foreground = true
        refresh()
        resumePolling()
        // Cancelling the old clock keeps repeated start calls from running two loops.
        clock?.cancel()
        clock = scope.launch {
            var idleTicks = 0
            while (foreground) {
                mutable.value.pairing?.let { ticket ->
                    val seconds = ((ticket.deadlineElapsedMs - SystemClock.elapsedRealtime()).coerceAtLeast(0L) + 999L) / 1000L
                    // Written directly rather than through update, so ticks do not bump the
                    // revision.
                    mutable.value = mutable.value.copy(secondsRemaining = seconds)
                    // At zero the poller is stopped and the epoch is bumped, so a poll still in
                    // flight for this ticket is ignored when it returns.
                    if (seconds == 0L) {
                        polling?.cancel()
                        polling = null
                        pairingEpoch++
                        newPairingRequest()
                        update {
                            it.copy(
                                pairing = null,
                                feedback = "O código expirou. Gere outro quando quiser vincular esta TV."
                            )
                        }
                    }
                } ?: run {
                    // idleTicks grows only while no ticket is shown and is never reset, so the
                    // check runs on every fifth idle tick, about every 5 s. It runs only when
                    // linked and no action is working.
                    idleTicks += 1
                    if (idleTicks % 5 == 0 && mutable.value.status.linked && !mutable.value.working) {
                        try {
                            val current = coordinator.state()
                            if (current != mutable.value.status) {
                                loadLocal()
                            }
                        } catch (cancelled: CancellationException) {
                            // Cancellation is rethrown so stop can end the loop.
                            throw cancelled
                        } catch (ignored: Exception) {
                            // The status is checked again on a later tick.
                        }
                    }
                }
                delay(1_000)
            }
        }
    }

    /**
     * Clearing foreground also makes the loops exit and keeps a pending beginPairing from showing
     * its ticket. The ticket itself stays in the screen, so a later start resumes polling it.
     */
    fun stop() {
        foreground = false
        action?.cancel()
        action = null
        polling?.cancel()
        polling = null
        clock?.cancel()
        clock = null
    }

    /**
     * The device page is fetched only when linked, the server is active and the status's
     * nextRetryAt, compared with wall-clock milliseconds, has passed.
     */
    fun refresh() = runAction {
        loadLocal()
        if (mutable.value.status.linked &&
            coordinator.isServerActive() &&
            mutable.value.status.nextRetryAt <= System.currentTimeMillis()
        ) {
            loadDevices()
        }
    }

    fun beginPairing(name: String) = runAction {
        // The epoch is captured after bumping it. A cancel or expiry during the coordinator call
        // changes it, and the returned ticket is then dropped.
        pairingEpoch++
        val acceptedEpoch = pairingEpoch
        // The same name reuses the previous request id and nonce, and a different name gets fresh
        // ones.
        if (name != requestName) {
            requestName = name
            newPairingRequest()
        }
        val ticket = coordinator.beginPairing(name, requestId, clientNonce)
        if (foreground && acceptedEpoch == pairingEpoch) {
            update {
                it.copy(
                    pairing = ticket,
                    secondsRemaining = 600,
                    feedback = "No celular ou computador, abra o endereço e confirme esta TV."
                )
            }
            // A poller for a replaced ticket would only exit, so it makes way for one of this ticket.
            polling?.cancel()
            polling = null
            resumePolling()
        }
    }

    /**
     * Does nothing without a shown ticket. The screen is cleared at once, and the account-side
     * cancel follows as a separate action.
     */
    fun cancelPairing() {
        val ticket = mutable.value.pairing ?: return
        pairingEpoch++
        val activePoll = polling
        polling?.cancel()
        polling = null
        // The running action is cancelled so the runAction guard below does not drop the cancel.
        action?.cancel()
        newPairingRequest()
        update {
            it.copy(
                pairing = null,
                feedback = CANCELLED_LOCALLY
            )
        }
        runAction {
            // NonCancellable lets the join and discard finish even if this action is cancelled.
            // Joining first means the poller has ended before its session is discarded.
            withContext(NonCancellable) {
                activePoll?.cancelAndJoin()
                coordinator.discardPairingSession(ticket)
            }
            try {
                coordinator.cancelPairing(ticket)
                update {
                    it.copy(
                        feedback = "O código foi cancelado também na conta. " +
                            "Seus dados locais continuam nesta TV."
                    )
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                // If the account call fails, the message falls back to the local-only cancel text.
                update { current -> current.copy(feedback = CANCELLED_LOCALLY) }
            }
            loadLocal()
        }
    }

    fun syncNow() = runAction {
        val result = coordinator.synchronize()
        loadLocal()
        update {
            it.copy(
                feedback = when (result) {
                    SyncRunResult.SUCCESS -> "As alterações recebidas e enviadas foram confirmadas."
                    SyncRunResult.PENDING -> "Há alterações aguardando a próxima sincronização."
                    SyncRunResult.AUTH_REQUIRED -> "Vincule novamente esta TV. Seus dados locais foram preservados."
                    SyncRunResult.CONFLICT -> "Confira as alterações que precisam da sua escolha."
                    // IDLE shows the status message, or the not-active text when the server is
                    // inactive.
                    SyncRunResult.IDLE ->
                        if (it.serverActive) it.status.message
                        else NOT_ACTIVE
                    SyncRunResult.RETRYABLE -> it.status.message
                }
            )
        }
    }

    fun confirmProfiles() = runAction {
        coordinator.confirmProfiles()
        loadLocal()
    }

    fun confirmCatalogue(id: String) = runAction {
        coordinator.confirmCatalogue(id)
        loadLocal()
    }

    fun createCatalogue(label: String) = runAction {
        // The request id is reused while the label stays the same, so a retry does not create a duplicate.
        if (catalogueLabel != label || catalogueRequestId == null) {
            catalogueLabel = label
            catalogueRequestId = UUID.randomUUID().toString()
        }
        val created = coordinator.createCatalogue(
            label,
            requireNotNull(catalogueRequestId)
        )
        coordinator.confirmCatalogue(created.id)
        // Cleared only after both calls succeed. After a failure a retry with the same label
        // reuses the id.
        catalogueRequestId = null
        loadLocal()
    }

    /**
     * Runs outside runAction, so it sets no working flag and its exceptions reach the caller.
     */
    suspend fun catalogues(): List<AccountCatalogue> = coordinator.catalogues()

    fun rename(name: String) = runAction {
        coordinator.rename(name)
        loadLocal()
        loadDevices()
    }

    /**
     * Paging state is reset, so a later device list starts from the first page.
     */
    fun revokeSelf() = runAction {
        coordinator.revokeSelf()
        deviceAfter = null
        previousPages.clear()
        update {
            it.copy(
                devices = null,
                feedback = "Esta TV foi desvinculada. Lista, perfis e dados locais foram preservados."
            )
        }
        loadLocal()
    }

    fun resolve(conflict: SyncConflictSummary, useLocal: Boolean) = runAction {
        coordinator.resolveConflict(conflict.opId, useLocal)
        loadLocal()
    }

    /**
     * Does nothing when no page or no nextAfter cursor is shown. The history is pushed only after
     * the fetch succeeds. For example, with the first page on screen and nextAfter c1,
     * previousPages becomes [null] and deviceAfter becomes c1.
     */
    fun nextDevices() {
        mutable.value.devices?.nextAfter?.let { cursor -> runAction {
            val next = coordinator.devices(cursor)
            previousPages += deviceAfter
            deviceAfter = cursor
            update { it.copy(devices = next, hasPreviousDevices = previousPages.isNotEmpty()) }
        } }
    }

    /**
     * The top cursor is popped only after its page loads. From [null] with c1 shown, this reloads
     * page null and empties the stack.
     */
    fun previousDevices() {
        if (previousPages.isEmpty()) return
        runAction {
            val cursor = previousPages.last()
            val page = coordinator.devices(cursor)
            deviceAfter = cursor
            previousPages.removeAt(previousPages.lastIndex)
            update { it.copy(devices = page, hasPreviousDevices = previousPages.isNotEmpty()) }
        }
    }

    fun managementUri(): String = coordinator.managementUri()

    private suspend fun loadLocal() {
        val status = coordinator.state()
        val labels = coordinator.profiles().map { it.name }
        // Conflicts are fetched only when the status reports at least one.
        val conflicts =
            if (status.conflictCount > 0) coordinator.conflicts()
            else emptyList()
        update {
            it.copy(
                status = status,
                serverActive = coordinator.isServerActive(),
                profileNames = labels,
                conflicts = conflicts
            )
        }
    }

    private suspend fun loadDevices() {
        val page = coordinator.devices(deviceAfter)
        update { it.copy(devices = page, hasPreviousDevices = previousPages.isNotEmpty()) }
    }

    private fun resumePolling() {
        // Starts nothing when in the background, when a live poller exists or when no ticket is
        // shown.
        if (!foreground || polling?.isActive == true || mutable.value.pairing == null) return
        polling = scope.launch {
            // The first wait uses the ticket's interval, or 5 s if there is no ticket.
            var delayValue = mutable.value.pairing?.intervalSeconds ?: 5
            while (foreground) {
                val ticket = mutable.value.pairing ?: return@launch
                val epoch = pairingEpoch
                if (SystemClock.elapsedRealtime() >= ticket.deadlineElapsedMs) return@launch
                delay(delayValue * 1_000L)
                // Checked again after the wait, since the ticket may have been replaced or cleared
                // meanwhile.
                if (!foreground || mutable.value.pairing !== ticket) return@launch
                try {
                    // The predicate passed in stays true only while this ticket is on screen, the
                    // controller is in the foreground and the epoch is unchanged.
                    val poll = coordinator.pollPairing(ticket) {
                        foreground && mutable.value.pairing === ticket && pairingEpoch == epoch
                    }
                    if (!foreground || mutable.value.pairing !== ticket || epoch != pairingEpoch) return@launch
                    // Statuses other than approved, denied and expired fall through, and polling
                    // continues at the interval the poll returned.
                    delayValue = poll.intervalSeconds
                    when (poll.status) {
                        "approved" -> {
                            update {
                                it.copy(
                                    pairing = null,
                                    feedback = "TV vinculada. Confirme quais dados serão compartilhados."
                                )
                            }
                            loadLocal()
                            loadDevices()
                            return@launch
                        }
                        "denied", "expired" -> {
                            newPairingRequest()
                            update {
                                it.copy(
                                    pairing = null,
                                    feedback = if (poll.status == "expired") {
                                        "O código expirou. Gere outro quando quiser."
                                    } else {
                                        "O vínculo não foi aprovado. Seus dados continuam nesta TV."
                                    }
                                )
                            }
                            return@launch
                        }
                    }
                } catch (failure: CancellationException) {
                    throw failure
                } catch (failure: SyncHttpException) {
                    if (!foreground || mutable.value.pairing !== ticket || epoch != pairingEpoch) {
                        return@launch
                    }
                    if (mutable.value.status.linked) {
                        coordinator.recordFailure(failure.failure)
                        loadLocal()
                    }
                    update { it.copy(feedback = failure.message.orEmpty()) }
                    // Uses retryAfterSeconds when given, otherwise doubles the wait, then clamps
                    // it to 5..600. For example, 5 goes to 10 and then 20, and a retryAfter of 2
                    // becomes 5.
                    delayValue = (failure.retryAfterSeconds ?: delayValue * 2L).coerceIn(5L, 600L).toInt()
                } catch (failure: Exception) {
                    if (!foreground || mutable.value.pairing !== ticket || epoch != pairingEpoch) {
                        return@launch
                    }
                    update {
                        it.copy(feedback = "Não foi possível confirmar o vínculo. Tente novamente mais tarde.")
                    }
                    // Other failures double the wait up to 60 s, with no lower clamp.
                    delayValue = (delayValue * 2).coerceAtMost(60)
                }
            }
        }
    }

    /**
     * While an action is active, new calls are dropped, not queued.
     */
    private fun runAction(block: suspend () -> Unit) {
        if (action?.isActive == true) return
        // Each launch takes a new epoch. An action cancelled by cancelPairing then finds a newer
        // epoch in its finally block and leaves the working flag to its successor.
        val epoch = ++actionEpoch
        action = scope.launch {
            update { it.copy(working = true) }
            try {
                block()
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: SyncHttpException) {
                // The failure is recorded with the coordinator only while linked. The message is
                // shown either way.
                if (mutable.value.status.linked) {
                    coordinator.recordFailure(failure.failure)
                    loadLocal()
                }
                update { it.copy(feedback = failure.message.orEmpty()) }
            } catch (failure: Exception) {
                update { it.copy(feedback = "Não foi possível concluir. Seus dados continuam nesta TV.") }
            } finally {
                if (epoch == actionEpoch) update { it.copy(working = false) }
            }
        }
    }

    // Every change bumps the revision so that each update is emitted.
    private fun update(change: (AccountScreen) -> AccountScreen) {
        mutable.value = change(mutable.value).copy(revision = mutable.value.revision + 1)
    }

    /**
     * Called whenever a pairing attempt ends, so the next beginPairing sends a new id and nonce.
     */
    private fun newPairingRequest() {
        requestId = UUID.randomUUID().toString()
        clientNonce = nonce()
    }

    companion object {
        const val NOT_ACTIVE =
            "Aguardando ativação do servidor. Você pode continuar usando esta TV."
        private const val CANCELLED_LOCALLY =
            "Cancelado nesta TV. O código expira em até 10 min."

        private fun nonce(): String {
            val bytes = ByteArray(32)
            SecureRandom().nextBytes(bytes)
            // 32 random bytes become 64 lowercase hex characters. The mask with 0xff keeps
            // negative bytes as two digits instead of a sign-extended value.
            return bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
        }
    }
}
