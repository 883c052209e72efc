/*
 * Exercises the programme guide against a local provider server that serves a temporary folder.
 * Before each test the bundled playlist is copied in and imported, and each test writes its own
 * guide.xml there. The tests configure the guide from a provider address, read programmes per
 * channel, force a refresh that fails, and run EpgRefreshWorker after moving the clock forward.
 * Deleting guide.xml makes the source fail.
 */
package br.com.bravitro.data

import android.os.SystemClock
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import br.com.bravitro.background.EpgRefreshWorker
import br.com.bravitro.stubs.ProviderServer
import java.io.File
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EpgTest {
    private val app = RuntimeEnvironment.getApplication()
    private val repository = AppRepository.get(app)
    private val folder = Files.createTempDirectory("provider").toFile()
    private val provider = ProviderServer(folder)
    private val hour = 3_600_000L
    /**
     * Rounded down to a whole hour, so programme times fall on hour boundaries. For example,
     * 10,000,000 ms gives 2 hours, which is 7,200,000 ms.
     */
    private val now = System.currentTimeMillis() / hour * hour

    @Before fun start() {
        File(javaClass.getResource("/provider/playlist.m3u")!!.toURI()).copyTo(File(folder, "playlist.m3u"))
        provider.start()
        runBlocking { repository.importUrl("${provider.baseUrl}/playlist.m3u", TransferControl()) }
    }

    @After fun stop() {
        provider.close()
        folder.deleteRecursively()
    }

    /** An XMLTV guide with the given programmes (channel, title, start hour from now). */
    private fun guide(vararg programmes: Triple<String, String, Int>) {
        // XMLTV times are written in UTC with an explicit +0000 offset, so the guide does not
        // depend on the host's time zone.
        val format = SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // Each programme lasts one hour. Triple("canal.um", "Agora", 0) starts at now and stops at
        // now + hour.
        File(folder, "guide.xml").writeText(programmes.joinToString("", "<tv>", "</tv>") { (channel, title, start) ->
            "<programme channel=\"$channel\" start=\"${format.format(now + start * hour)} +0000\" " +
                "stop=\"${format.format(now + (start + 1) * hour)} +0000\"><title>$title</title></programme>"
        })
    }

    private fun address() = "${provider.baseUrl}/get.php?username=demo&password=senha"

    /**
     * Only the first ten TV items are searched, and first throws if no title matches.
     */
    private suspend fun channel(title: String) = repository.catalogPage(ContentKind.TV, limit = 10).items.first { it.title == title }

    @Test
    fun configureFromPlaylistAndGuideThenReadInTimeOrder() = runBlocking {
        // Depois is listed before Agora but starts an hour later, so the expected order comes from
        // start times and not from file order. Three programmes on two channels give 2 to 3.
        guide(Triple("canal.um", "Depois", 1), Triple("canal.um", "Agora", 0), Triple("canal.dois", "Jogo", 0))
        val status = repository.configureEpg(address(), TransferControl())
        assertEquals(2 to 3, status.boundChannels to status.programmeCount)
        assertEquals(listOf("Agora", "Depois"), repository.epgProgrammes(channel("Canal Um").id).map { it.title })
        assertEquals(address() + "&type=m3u_plus", repository.epgInputUrl())
    }

    @Test
    fun aFailedRefreshKeepsTheSavedGuide() = runBlocking {
        guide(Triple("canal.um", "Agora", 0))
        repository.configureEpg(address(), TransferControl())
        File(folder, "guide.xml").delete()
        val result = repository.refreshEpgIfNeeded(force = true, control = TransferControl())
        assertEquals(EpgRefreshOutcome.FAILED, result.outcome)
        assertEquals(1, result.status.consecutiveFailures)
        assertEquals("Não foi possível atualizar. O guia salvo foi preservado.", result.status.message)
        assertEquals(listOf("Agora"), repository.epgProgrammes(channel("Canal Um").id).map { it.title })
    }

    @Test
    fun theWorkerRefreshesAStaleGuideAndRetriesWhenTheSourceFails() = runBlocking {
        guide(Triple("canal.dois", "Antes", 0))
        repository.configureEpg(address(), TransferControl())
        SystemClock.setCurrentTimeMillis(now + 7 * hour) // six hours make the guide stale
        guide(Triple("canal.dois", "Jogo", 7))
        assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder<EpgRefreshWorker>(app).build().doWork())
        // Only Jogo remains, so the refresh replaced the earlier guide rather than adding to it.
        assertEquals(listOf("Jogo"), repository.epgProgrammes(channel("Canal Dois").id).map { it.title })

        SystemClock.setCurrentTimeMillis(now + 14 * hour)
        File(folder, "guide.xml").delete()
        // With the source gone, the worker returns retry rather than failure, so WorkManager will
        // run it again.
        assertEquals(ListenableWorker.Result.retry(), TestListenableWorkerBuilder<EpgRefreshWorker>(app).build().doWork())
    }
}
