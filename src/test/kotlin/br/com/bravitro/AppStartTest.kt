/*
 * Checks that starting the test Application leaves the two periodic works scheduled, one for the
 * guide refresh and one for sync. Each unique name must hold exactly one WorkInfo, and it must be
 * in the ENQUEUED state.
 */
package br.com.bravitro

import androidx.work.WorkInfo
import androidx.work.WorkManager
import br.com.bravitro.background.EpgRefreshScheduler
import br.com.bravitro.background.SyncScheduler
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startingTheAppEnqueuesBothPeriodicWorks() {
        val app = RuntimeEnvironment.getApplication()
        val work = WorkManager.getInstance(app)
        for (name in listOf(EpgRefreshScheduler.PERIODIC_WORK_NAME, SyncScheduler.PERIODIC_WORK_NAME)) {
            // get() blocks until WorkManager answers. The name is passed as the assertion message
            // so that a failure shows which work is wrong.
            val infos = work.getWorkInfosForUniqueWork(name).get()
            assertEquals(name, 1, infos.size)
            assertEquals(name, WorkInfo.State.ENQUEUED, infos.single().state)
        }
    }
}
