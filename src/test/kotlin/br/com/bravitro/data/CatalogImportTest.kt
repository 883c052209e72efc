package br.com.bravitro.data

import android.net.Uri
import br.com.bravitro.stubs.ProviderServer
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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
    fun importByUrlThenPagesBySearchGroupAndFavourites() = runBlocking {
        assertEquals(7, repository.importUrl("<${provider.baseUrl}/playlist.m3u>", TransferControl()))
        assertEquals(7, repository.load().itemCount)
        val tv = repository.catalogPage(ContentKind.TV, limit = 10)
        assertEquals(listOf("Canal Um", "Canal Dois"), tv.items.map { it.title })
        assertEquals(2, repository.catalogPage(ContentKind.MOVIE, limit = 10).total)
        assertEquals(listOf("Filme Oito"), repository.catalogPage(null, term = "oito", limit = 10).items.map { it.title })
        assertEquals(listOf("Canal Dois"), repository.catalogPage(ContentKind.TV, "Esportes", limit = 10).items.map { it.title })
        assertEquals(1, repository.groupedSeriesPage(null, "", null, 0, 10).total)
        val favourite = repository.catalogPage(ContentKind.MOVIE, limit = 10).items.first().id
        val page = repository.catalogPage(null, favorites = setOf(favourite), limit = 10)
        assertEquals(1 to favourite, page.total to page.items.single().id)
        assertTrue("Esportes" in repository.groups(ContentKind.TV))
    }

    @Test
    fun aMissingListEndsInTheNotFoundText() = runBlocking {
        val error = runCatching { repository.importUrl("${provider.baseUrl}/nada.m3u", TransferControl()) }.exceptionOrNull()
        assertEquals("O servidor não disponibilizou a lista (HTTP 404).", error?.message)
        assertEquals(
            "O endereço da lista está indisponível. Confira se o endereço está correto.",
            CatalogImportFeedback.messageFor(error as Exception),
        )
    }

    @Test
    fun importFileAndDemo() = runBlocking {
        // A file has no base address, so its entries are absolute.
        val text = javaClass.getResource("/provider/playlist.m3u")!!.readText().replace("\n/", "\nhttp://127.0.0.1/")
        val file = File(app.cacheDir, "lista.m3u").apply { writeText(text) }
        assertEquals(7, repository.importFile(Uri.fromFile(file), TransferControl()))
        assertFalse(repository.load().demo)
        repository.loadDemo()
        val state = repository.load()
        assertTrue(state.demo)
        assertTrue(repository.catalogPage(ContentKind.SERIES, limit = 10).total >= 2)
    }

    @Test
    fun aCancelledImportKeepsThePreviousCatalogue() = runBlocking {
        repository.importUrl("${provider.baseUrl}/playlist.m3u", TransferControl())
        lateinit var control: TransferControl
        control = TransferControl(onProgress = { control.cancel() })
        try {
            repository.importUrl("${provider.baseUrl}/playlist.m3u", control)
            fail("the import went on after the cancel")
        } catch (_: CancellationException) {
        }
        assertEquals(7, repository.load().itemCount)
    }
}
