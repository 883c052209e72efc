/*
 * Builds and enqueues EPG refresh jobs with WorkManager: a unique periodic request and a unique
 * one-shot request for app open. Both run EpgRefreshWorker only on a connected network, share one
 * tag and back off exponentially from 15 minutes between retries.
 */
package br.com.bravitro.background

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Operation
import androidx.work.PeriodicWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object EpgRefreshScheduler {
    const val PERIODIC_WORK_NAME = "bravitro.epg.periodic.v1"
    const val OPEN_WORK_NAME = "bravitro.epg.on-open.v1"
    const val TAG = "bravitro.epg.refresh"

    /**
     * UPDATE keeps the existing periodic work but applies this request's settings, so repeated
     * calls never stack duplicates.
     */
    fun schedulePeriodic(context: Context): Operation =
        WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
            PERIODIC_WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            periodicRequest()
        )

    /**
     * KEEP drops this request while an earlier open-triggered refresh is still pending or running.
     */
    fun onAppOpened(context: Context): Operation =
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            OPEN_WORK_NAME,
            ExistingWorkPolicy.KEEP,
            openingRequest()
        )

    /**
     * Runs every 6 hours within a 1-hour flex window, so each run falls in the last hour of its
     * period; the 6-hour initial delay means the first run comes no earlier than one period after
     * enqueueing.
     */
    internal fun periodicRequest(): PeriodicWorkRequest =
        PeriodicWorkRequestBuilder<EpgRefreshWorker>(6, TimeUnit.HOURS, 1, TimeUnit.HOURS)
            .setInitialDelay(6, TimeUnit.HOURS)
            .setConstraints(network())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.MINUTES)
            .setInputData(Data.EMPTY)
            .addTag(TAG)
            .build()

    internal fun openingRequest(): OneTimeWorkRequest =
        OneTimeWorkRequestBuilder<EpgRefreshWorker>()
            .setConstraints(network())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.MINUTES)
            .setInputData(Data.EMPTY)
            .addTag(TAG)
            .build()

    private fun network(): Constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()
}
