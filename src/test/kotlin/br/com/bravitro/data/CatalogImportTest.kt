/*
 * Checks that cancelling a catalogue import leaves the catalogue from the previous completed
 * import in place. It uses a local server that serves the test resources' provider folder and is
 * started before and closed after each test.
 */
package br.com.bravitro.data

import br.com.bravitro.stubs.ProviderServer
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CatalogImportTest {
    private val app = RuntimeEnvironment.getApplication()
    private val repository = AppRepository.get(app)
    private val provider = ProviderServer(File(javaClass.getResource("/provider")!!.toURI()))

    @Before fun start() { provider.start() }

    @After fun stop() { provider.close() }

    @Test
    fun aCancelledImportKeepsThePreviousCatalogue() = runBlocking {
        // An address pasted between angle brackets is taken without them.
        repository.importUrl("<${provider.baseUrl}/playlist.m3u>", TransferControl())
        // lateinit lets the progress callback refer to its own control. The callback cancels at
        // the first progress report.
        lateinit var control: TransferControl
        control = TransferControl(onProgress = { control.cancel() })
        try {
            repository.importUrl("${provider.baseUrl}/playlist.m3u", control)
            fail("the import went on after the cancel")
        } catch (_: CancellationException) {
        }
        // 7 is the count left by the first, completed import of the same playlist.
        assertEquals(7, repository.load().itemCount)
    }
}
