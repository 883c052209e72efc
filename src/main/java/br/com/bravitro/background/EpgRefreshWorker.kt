/*
 * Runs one EPG refresh on the IO dispatcher and maps its outcome to a WorkManager result through
 * EpgRefreshRetryPolicy. A TransferControl is created per run, cancelled when the work is
 * cancelled, and closed on every exit path.
 */
package br.com.bravitro.background

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import br.com.bravitro.data.AppRepository
import br.com.bravitro.data.EpgRefreshResult
import br.com.bravitro.data.TransferControl
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class EpgRefreshWorker(
    context: Context,
    parameters: WorkerParameters
) : CoroutineWorker(context, parameters) {
    /**
     * The default refresh calls the repository with force = false.
     */
    private var refresh: suspend (TransferControl) -> EpgRefreshResult = { control ->
        AppRepository.get(applicationContext).refreshEpgIfNeeded(force = false, control = control)
    }

    /**
     * Lets a caller supply its own refresh function in place of the repository call.
     */
    constructor(
        context: Context,
        parameters: WorkerParameters,
        refresh: suspend (TransferControl) -> EpgRefreshResult
    ) : this(context, parameters) {
        this.refresh = refresh
    }

    override suspend fun doWork(): Result {
        val control = TransferControl()
        return try {
            val result = try {
                withContext(Dispatchers.IO) { refresh(control) }
            } catch (error: CancellationException) {
                control.cancel()
                throw error
            } catch (error: Exception) {
                null
            }
            val shouldRetry = result?.let {
                EpgRefreshRetryPolicy.shouldRetry(it.outcome, runAttemptCount)
            } ?: EpgRefreshRetryPolicy.canRetry(runAttemptCount)
            if (shouldRetry) Result.retry() else Result.success()
        } finally {
            control.close()
        }
    }
}
