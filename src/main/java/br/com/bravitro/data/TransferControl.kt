/*
 * Tracks one transfer's cancellation and deadline. Construction schedules a timeout on a shared
 * daemon executor, and the transfer code polls check() or progress(), which throw once the state
 * leaves ACTIVE. Resources registered through watch() are closed on a separate thread when the
 * transfer is cancelled or times out, so a blocking call on them can be cut short. close() ends
 * the transfer normally. State, the resource map and the deadline task are guarded by one lock,
 * and only the first move out of ACTIVE takes effect.
 */
package br.com.bravitro.data

import java.io.Closeable
import java.util.concurrent.CancellationException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

class TransferControl(
    timeoutMs: Long = 10 * 60_000L,
    private val onProgress: (TransferProgress) -> Unit = {},
) : Closeable {
    private val lock = Any()
    private val startedAt = System.nanoTime()
    private val timeoutNanos: Long
    private var state = State.ACTIVE
    private val resources = linkedMapOf<Any, AutoCloseable>()
    private var deadlineTask: ScheduledFuture<*>? = null

    init {
        // The upper bound keeps timeoutMs * 1_000_000 from overflowing Long; the default 600,000
        // ms becomes 6e11 ns.
        require(timeoutMs in 1..Long.MAX_VALUE / 1_000_000) { "Prazo de transferência inválido." }
        timeoutNanos = timeoutMs * 1_000_000
        deadlineTask = deadlines.schedule({ stop(State.TIMED_OUT) }, timeoutNanos, TimeUnit.NANOSECONDS)
    }

    fun cancel() = stop(State.CANCELLED)

    fun check() {
        if (Thread.currentThread().isInterrupted) stop(State.CANCELLED)
        // Catches an expired deadline even if the scheduled task has not run yet.
        if (System.nanoTime() - startedAt >= timeoutNanos) stop(State.TIMED_OUT)
        when (synchronized(lock) { state }) {
            State.ACTIVE -> Unit
            State.CANCELLED -> throw CancellationException("Transferência cancelada.")
            State.TIMED_OUT -> throw TransferTimeoutException()
            // error() throws IllegalStateException, so a closed control fails every later check.
            State.CLOSED -> error("Transferência encerrada.")
        }
    }

    fun watch(resource: AutoCloseable?): Closeable {
        if (resource == null) {
            check()
            return Closeable {}
        }
        val token = Any()
        val registered = synchronized(lock) {
            (state == State.ACTIVE).also { active -> if (active) resources[token] = resource }
        }
        // State never returns to ACTIVE, so after closing the resource here, check() is expected
        // to throw.
        if (!registered) {
            release(listOf(resource))
            check()
        }
        // If this check stops the transfer, stop() has already taken and closed the resource, so
        // the remove below finds nothing and nothing is closed twice.
        try {
            check()
        } catch (failure: Exception) {
            synchronized(lock) { resources.remove(token) }?.let { release(listOf(it)) }
            throw failure
        }
        // The handle only unregisters the resource; closing it stays with the caller.
        return Closeable { synchronized(lock) { resources.remove(token) } }
    }

    fun progress(
        stage: String,
        bytes: Long = 0,
        items: Int = 0,
        totalBytes: Long? = null,
    ) {
        // Checks before and after the callback so a cancel made during onProgress surfaces at
        // once.
        check()
        onProgress(
            TransferProgress(
                stage = stage,
                bytes = bytes.coerceAtLeast(0),
                items = items.coerceAtLeast(0),
                totalBytes = totalBytes?.takeIf { it >= 0 },
            ),
        )
        check()
    }

    // Registered resources are dropped without being closed, and a cancelled or timed-out state is
    // kept.
    override fun close() {
        synchronized(lock) {
            if (state == State.ACTIVE) state = State.CLOSED
            resources.clear()
            deadlineTask?.cancel(false)
            deadlineTask = null
        }
    }

    private fun stop(reason: State) {
        val closing = synchronized(lock) {
            if (state != State.ACTIVE) return
            state = reason
            deadlineTask?.cancel(false)
            deadlineTask = null
            // Copying and emptying the map inside the lock hands each resource to release() once.
            resources.values.toList().also { resources.clear() }
        }
        release(closing)
    }

    private fun release(closing: List<AutoCloseable>) {
        if (closing.isEmpty()) return
        // Closing runs on a daemon thread so stop(), possibly on the deadline thread, never waits
        // on a slow close; close failures are ignored.
        Thread({
            closing.forEach { resource ->
                try {
                    resource.close()
                } catch (e: Exception) {
                }
            }
        }, "bravitro-transfer-stop").apply {
            isDaemon = true
            start()
        }
    }

    private enum class State { ACTIVE, CANCELLED, TIMED_OUT, CLOSED }

    private companion object {
        /**
         * A single thread serves every instance; removeOnCancelPolicy drops cancelled deadlines
         * from the queue instead of holding them for the full timeout.
         */
        val deadlines = ScheduledThreadPoolExecutor(1) { task ->
            Thread(task, "bravitro-transfer-deadline").apply { isDaemon = true }
        }.apply {
            removeOnCancelPolicy = true
        }
    }
}
