/*
 * Robolectric tests of the import dialog reached from the empty-library onboarding: importing by
 * URL, error messages for a missing or blank address, importing a file from the document picker,
 * loading the demo list and configuring an EPG. Every test starts through openMinhaLista, which
 * creates a profile, launches MainActivity, clicks the onboarding button and returns the dialog it
 * opened. Outcomes are found by polling with waitFor for a toast, a text or the dialog's state,
 * and servers run inside use so they stop even when a wait times out.
 */
package br.com.bravitro.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.TextView
import br.com.bravitro.stubs.ProviderServer
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class ImportDialogTest {
    @get:Rule val temporary = TemporaryFolder()

    /** A profile and an empty library: Início shows the onboarding with "Adicionar minha lista". */
    private fun openMinhaLista(): Pair<MainActivity, AlertDialog> {
        runBlocking { repository().createProfile("Ana", null) }
        val activity = launchMain()
        waitFor("onboarding") { activity.shows("Adicionar minha lista") }
        // The button is found by its exact text among touchable views; first() throws if the
        // onboarding lacks it.
        activity.window.decorView.touchables.first { (it as? TextView)?.text == "Adicionar minha lista" }.performClick()
        return activity to latestDialog()
    }

    /**
     * Fills the address and clicks import without waiting; callers poll for the outcome.
     */
    private fun AlertDialog.importUrl(url: String) {
        (tagged("import_url") as EditText).setText(url)
        tagged("import_url_button").performClick()
    }

    @Test
    fun importingByUrlFillsInicioAndShowsTheCount() {
        val (activity, dialog) = openMinhaLista()
        ProviderServer(providerFolder).start().use { server ->
            dialog.importUrl("${server.baseUrl}/grid.m3u")
            // The toast reports 24 items for grid.m3u, and waiting on it means the import has
            // finished.
            waitFor("import") { ShadowToast.getTextOfLatestToast() == "24 itens importados" }
        }
        // Success both closes the dialog and fills Início with the movie row.
        assertTrue(!dialog.isShowing && activity.homeRows()!!.any { it.key == "home-movies" })
    }

    @Test
    fun failedAddressesStayInTheDialogWithTheirMessage() {
        val (_, dialog) = openMinhaLista()
        val feedback = dialog.tagged("import_feedback") as TextView
        ProviderServer(providerFolder).start().use { server ->
            dialog.importUrl("${server.baseUrl}/missing.m3u")
            // The server answers 404 for a file its folder lacks; the re-enabled button marks the
            // request as finished.
            waitFor("404 message") { feedback.isShown && dialog.tagged("import_url_button").isEnabled }
        }
        assertEquals("O endereço da lista está indisponível. Confira se o endereço está correto.", feedback.text)
        // Sent after the server has stopped, so no server takes part in this refusal.
        dialog.importUrl("  ")
        waitFor("refusal") { feedback.text == "Use um endereço HTTP ou HTTPS válido para o catálogo M3U." }
        assertTrue(dialog.isShowing)
    }

    @Test
    fun importingTheFileThePickerReturns() {
        val (activity, dialog) = openMinhaLista()
        dialog.tagged("import_option:Escolher arquivo M3U").performClick()
        // Robolectric records the picker launch instead of running it; its intent is reused below
        // to deliver the result.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        val uri = Uri.parse("content://files/lista.m3u")
        // The shadow resolver returns grid.m3u's bytes for this content URI, so the import reads a
        // real playlist.
        shadowOf(RuntimeEnvironment.getApplication().contentResolver)
            .registerInputStream(uri, File(providerFolder, "grid.m3u").inputStream())
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitFor("import") { ShadowToast.getTextOfLatestToast() == "24 itens importados" }
        assertEquals("lista.m3u", activity.library!!.sourceLabel)
    }

    @Test
    fun loadingTheDemo() {
        val (activity, dialog) = openMinhaLista()
        dialog.tagged("import_option:Lista de demonstração").performClick()
        waitFor("demo") { activity.library?.demo == true && activity.homeRows()?.any { it.hero } == true }
    }

    @Test
    fun configuringTheEpgShowsTheCounts() {
        // The guide must be current for the store: these programmes run over the test's "now".
        val folder = temporary.newFolder()
        File(providerFolder, "grid.m3u").copyTo(File(folder, "grid.m3u"))
        val time = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val now = System.currentTimeMillis()
        // Each programme spans from one minute before now to one hour after (60 000 and 3 600 000
        // ms).
        fun programme(channel: String, title: String) =
            """<programme channel="$channel" start="${time.format(Date(now - 60_000))}" stop="${time.format(Date(now + 3_600_000))}"><title>$title</title></programme>"""
        // Two channel ids with one programme each; the final message expects both to be linked,
        // giving 2 channels and 2 programmes.
        File(folder, "guide.xml").writeText("<tv>" + programme("noticias", "Jornal") + programme("esportes", "Gols") + "</tv>")
        val (activity, dialog) = openMinhaLista()
        ProviderServer(folder).start().use { server ->
            dialog.importUrl("${server.baseUrl}/grid.m3u")
            waitFor("import") { ShadowToast.getTextOfLatestToast() == "24 itens importados" }
            // The first dialog closed on success, so the import dialog is opened again from the
            // catalogue to reach the EPG option.
            activity.tagged("catalog_import").performClick()
            latestDialog().tagged("import_option:Programação EPG").performClick()
            val epg = latestDialog()
            waitFor("summary") { (epg.tagged("epg_summary") as TextView).text.isNotEmpty() }
            epg.tagged("epg_configure").performClick()
            // Clicking with the URL field empty gives the HTTP(S) message at once, without any
            // wait.
            assertEquals("Informe uma URL HTTP ou HTTPS válida para o guia de programação.", (epg.tagged("epg_feedback") as TextView).text)
            (epg.tagged("epg_url") as EditText).setText("${server.baseUrl}/guide.xml")
            epg.tagged("epg_configure").performClick()
            // A valid guide closes the EPG dialog; the dialog shown after it carries the counts.
            waitFor("configured") { !epg.isShowing }
        }
        assertEquals(
            "2 canais vinculados · 2 programas.\n\nAbra um canal para consultar a programação disponível.",
            shadowOf(latestDialog()).message.toString(),
        )
    }
}
