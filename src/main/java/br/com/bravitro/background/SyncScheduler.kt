/*
 * Enqueues SyncWorker runs through WorkManager under three unique names: a 15-minute periodic
 * sync, a one-shot sync on app open, and a short-delayed sync after local changes. Each name
 * deduplicates on its own. All requests need a connected network, share one tag, and back off
 * exponentially from 30 seconds between retries (30, 60, 120 seconds and so on).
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

object SyncScheduler {
    const val PERIODIC_WORK_NAME = "bravitro.sync.periodic.v1"
    const val MUTATION_WORK_NAME = "bravitro.sync.mutation.v1"
    const val OPEN_WORK_NAME = "bravitro.sync.open.v1"
    const val TAG = "bravitro.sync"

    /**
     * UPDATE re-applies these settings to the existing periodic work instead of duplicating it.
     */
    fun schedulePeriodic(context: Context): Operation =
        WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
            PERIODIC_WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            periodicRequest()
        )

    /**
     * KEEP ignores this call while a previous open-triggered sync is pending or running.
     */
    fun onAppOpened(context: Context): Operation =
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            OPEN_WORK_NAME,
            ExistingWorkPolicy.KEEP,
            openingRequest()
        )

    /**
     * The 5-second delay with KEEP batches a burst of changes: further mutations made while this
     * request is pending or running do not enqueue another run.
     */
    fun onLocalMutation(context: Context): Operation =
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            MUTATION_WORK_NAME,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<SyncWorker>()
                .setInitialDelay(5, TimeUnit.SECONDS)
                .setConstraints(network())
                .setInputData(Data.EMPTY)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .addTag(TAG)
                .build()
        )

    /**
     * 15 minutes is WorkManager's minimum periodic interval, and the matching initial delay
     * postpones the first run by one full period.
     */
    internal fun periodicRequest(): PeriodicWorkRequest =
        PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
            .setInitialDelay(15, TimeUnit.MINUTES)
            .setConstraints(network())
            .setInputData(Data.EMPTY)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .addTag(TAG)
            .build()

    internal fun openingRequest(): OneTimeWorkRequest =
        OneTimeWorkRequestBuilder<SyncWorker>()
            .setConstraints(network())
            .setInputData(Data.EMPTY)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .addTag(TAG)
            .build()

    private fun network(): Constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()
}
