/*
 * Runs an action on the IO dispatcher under the repository's transfers lock. A watcher coroutine
 * cancels the TransferControl if the caller is cancelled first. The shared finished flag decides
 * whether that still applies.
 */
package br.com.bravitro.data

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.withLock

internal suspend fun <T> AppRepository.transferBlock(
    finished: AtomicBoolean,
    control: TransferControl,
    tryOnly: Boolean,
    action: suspend () -> T
): T = coroutineScope {
    // Cancels the transfer control when the caller is cancelled before the transfer has finished.
    val cancellation = launch(Dispatchers.Default, start = CoroutineStart.UNDISPATCHED) {
        // UNDISPATCHED makes the watcher reach awaitCancellation before the action begins.
        try {
            awaitCancellation()
        } finally {
            if (!finished.get()) {
                control.cancel()
            }
        }
    }
    try {
        withContext(Dispatchers.IO) {
            if (tryOnly) {
                // With tryOnly, a held lock throws TransferBusyException at once instead of
                // waiting.
                if (!transfers.tryLock()) throw AppRepository.TransferBusyException()
                try {
                    control.check()
                    action()
                } finally {
                    transfers.unlock()
                }
            } else {
                transfers.withLock {
                    control.check()
                    action()
                }
            }
        }
    } finally {
        // Set even when the action throws, and before the watcher is cancelled, so its finally
        // block skips control.cancel().
        finished.set(true)
        cancellation.cancel()
    }
}
