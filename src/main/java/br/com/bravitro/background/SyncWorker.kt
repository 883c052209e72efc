/*
 * Runs one synchronization pass as a WorkManager job and maps its outcome to a result: pending or
 * retryable outcomes and thrown exceptions ask for a retry until the attempt limit, after which
 * success is reported.
 */
package br.com.bravitro.background

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import br.com.bravitro.sync.SyncCoordinator
import br.com.bravitro.sync.SyncRunResult
import java.util.concurrent.CancellationException

class SyncWorker(
    context: Context,
    parameters: WorkerParameters
) : CoroutineWorker(context, parameters) {
    /**
     * The default step uses the shared coordinator, and the secondary constructor replaces it.
     */
    private var synchronize: suspend () -> SyncRunResult = {
        SyncCoordinator.get(context).synchronize()
    }

    // Runs the given synchronization step instead of the shared coordinator.
    constructor(
        context: Context,
        parameters: WorkerParameters,
        synchronize: suspend () -> SyncRunResult
    ) : this(context, parameters) {
        this.synchronize = synchronize
    }

    override suspend fun doWork(): Result = try {
        when (synchronize()) {
            SyncRunResult.PENDING,
            SyncRunResult.RETRYABLE -> if (runAttemptCount < MAX_RETRY_ATTEMPTS) {
                Result.retry()
            } else {
                Result.success()
            }
            else -> Result.success()
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so it escapes the generic catch below instead of becoming a
        // retry.
        throw error
    } catch (error: Exception) {
        if (runAttemptCount < MAX_RETRY_ATTEMPTS) {
            Result.retry()
        } else {
            Result.success()
        }
    }

    private companion object { const val MAX_RETRY_ATTEMPTS = 6 }
}
