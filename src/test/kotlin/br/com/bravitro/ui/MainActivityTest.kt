/*
 * Helpers shared by every UI test in this package (provider folder, repository, launching,
 * polling, text collection, tag lookup and row access), followed by Robolectric tests of
 * MainActivity: creating a first profile, the Início rows with history, paging a kind tab and
 * filtering by group chip, search, favourites, and removing and restoring a profile. Most tests
 * first call importedLibrary, which imports grid.m3u through a short-lived ProviderServer and
 * creates a profile, then launch the activity and poll with waitFor until the screen reaches the
 * expected state.
 */
package br.com.bravitro.ui

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.work.WorkManager
import br.com.bravitro.background.EpgRefreshScheduler
import br.com.bravitro.background.SyncScheduler
import br.com.bravitro.data.AppRepository
import br.com.bravitro.data.ContentKind
import br.com.bravitro.data.TransferControl
import br.com.bravitro.stubs.ProviderServer
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/** Shared by the main-screen tests: the provider's folder, launching, waiting and finding views. */
internal val providerFolder = File(requireNotNull(MainActivityTest::class.java.getResource("/provider")).toURI())

/**
 * Asked of AppRepository for the Robolectric application on every call; tests use it to seed and
 * read data around the UI.
 */
internal fun repository() = AppRepository.get(RuntimeEnvironment.getApplication())

internal fun launchMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Runs the main looper (its clock too, for debounces) until [done] holds. */
internal fun waitFor(what: String, done: () -> Boolean) {
    // A deadline of 15 s of wall time. Each pass runs the main-looper tasks due within the next 50
    // ms of looper time, checks done, then sleeps 10 ms so work on other threads can advance; with
    // those sleeps there are at most about 1 500 passes.
    val end = System.currentTimeMillis() + 15_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (done()) return
        Thread.sleep(10)
    }
    // An AssertionError fails the test, naming what never happened.
    throw AssertionError("timed out waiting for $what")
}

/**
 * Depth-first in child order, so the result follows layout order. A hidden view drops its whole
 * subtree, and any TextView, including EditText and Button, contributes its text.
 */
internal fun texts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

internal fun MainActivity.shows(text: String) = text in texts(window.decorView)
/**
 * A missing tag fails through requireNotNull with the tag as the message, so the failure names the
 * view.
 */
internal fun MainActivity.tagged(tag: String): View = requireNotNull(window.decorView.findViewWithTag<View>(tag)) { tag }
internal fun AlertDialog.tagged(tag: String): View = requireNotNull(window!!.decorView.findViewWithTag<View>(tag)) { tag }
/**
 * Null until catalog holds a CatalogAdapter, so waiting for non-null means Início has bound its
 * rows.
 */
internal fun MainActivity.homeRows() = (catalog?.adapter as? CatalogAdapter)?.currentRows
/**
 * The dialog shown most recently; once a click opens another dialog, this no longer returns the
 * earlier one.
 */
internal fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class MainActivityTest {
    /** Imports the provider's playlist and creates an active profile, as the app would. */
    private fun importedLibrary(): String = runBlocking {
        ProviderServer(providerFolder).start().use { server ->
            repository().importUrl("${server.baseUrl}/grid.m3u", TransferControl())
        }
        repository().createProfile("Ana", null).id
    }

    /**
     * Null unless a kind grid, not Início, is on screen.
     */
    private fun MainActivity.grid() = (catalog?.adapter as? CatalogGridAdapter)?.row

    @Test
    fun withoutProfilesCreatingOneOpensTheCatalogue() {
        val activity = launchMain()
        waitFor("profiles screen") { activity.shows("Criar perfil") }
        activity.tagged("profile_create").performClick()
        val create = latestDialog()
        (create.tagged("profile_name") as EditText).setText("Bia")
        // The avatar picker becomes the latest dialog, which is why the creation dialog is kept in
        // create.
        create.tagged("profile_avatar_choose").performClick()
        latestDialog().tagged("profile_avatar:kid-02").performClick()
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("catalogue") { activity.shows("Sua programação começa aqui.") }
        assertTrue(activity.shows("Bia"))
        val profile = runBlocking { repository().load().profiles.single() }
        assertEquals("kid-02", profile.avatarId)
        // Opening the screen asked for the opening EPG refresh and sync.
        val work = WorkManager.getInstance(activity)
        for (name in listOf(EpgRefreshScheduler.OPEN_WORK_NAME, SyncScheduler.OPEN_WORK_NAME)) {
            // The name is the assertion message; each unique name must have exactly one work
            // entry.
            assertEquals(name, 1, work.getWorkInfosForUniqueWork(name).get().size)
        }
    }

    @Test
    fun inicioShowsTheRowsAndRecentChannels() {
        val profile = importedLibrary()
        runBlocking {
            val channel = repository().catalogPage(ContentKind.TV, term = "Notícias").items.single()
            // Progress saved at zero for a TV item is enough to place the channel in the history
            // row.
            repository().saveProgress(profile, channel.id, 0, 0, ContentKind.TV, null, null, false)
        }
        val activity = launchMain()
        waitFor("home rows") { activity.homeRows() != null }
        val rows = activity.homeRows()!!
        assertEquals(listOf("Canal Notícias"), rows.single { it.key == "history" }.items.map { it.title })
        // Besides history, the imported movies give a movie row and a hero row.
        assertTrue(rows.any { it.key == "home-movies" } && rows.any { it.hero })
    }

    @Test
    fun aKindTabPagesItsGridAndAGroupChipFilters() {
        importedLibrary()
        val activity = launchMain()
        waitFor("home") { activity.homeRows() != null }
        activity.tagged("catalog_tab:Filmes").performClick()
        // 20 movies at 15 per page make two pages; the second holds 20 − 15 = 5.
        waitFor("first page") { activity.grid()?.items?.size == 15 }
        assertTrue(activity.shows("Página 1 de 2 · 20 itens"))
        activity.tagged("catalog_page_next").performClick()
        waitFor("second page") { activity.grid()?.items?.size == 5 }
        assertTrue(activity.shows("Página 2 de 2 · 20 itens"))
        waitFor("chips") { activity.window.decorView.findViewWithTag<View>("catalog_category:Drama") != null }
        activity.tagged("catalog_category:Drama").performClick()
        // The second page already holds only Drama, so the wait is for all eight of them.
        waitFor("Drama") { activity.grid()?.items?.map { it.group } == List(8) { "Drama" } }
    }

    @Test
    fun searchFindsAnItemAndAnUnknownTermOffersToClear() {
        importedLibrary()
        val activity = launchMain()
        waitFor("home") { activity.homeRows() != null }
        activity.tagged("catalog_tab:Buscar").performClick()
        waitFor("search field") { activity.window.decorView.findViewWithTag<View>("catalog_search") != null }
        // The search is narrowed to movies before typing; waitFor advances the looper clock, so a
        // delayed search still runs.
        activity.tagged("catalog_kind:MOVIE").performClick()
        (activity.tagged("catalog_search") as EditText).setText("aurora")
        waitFor("result") { activity.grid()?.items?.map { it.title } == listOf("Aurora Boreal (2010)") }
        (activity.tagged("catalog_search") as EditText).setText("zzz")
        waitFor("empty message") { activity.shows("Nenhum resultado") }
        // Clearing empties the field and returns the grid to its first 15 movies.
        activity.tagged("catalog_empty_action").performClick()
        waitFor("cleared") { activity.grid()?.items?.size == 15 }
        assertEquals("", (activity.tagged("catalog_search") as EditText).text.toString())
    }

    @Test
    fun aFavouriteShowsInFavoritos() {
        val profile = importedLibrary()
        runBlocking {
            val movie = repository().catalogPage(ContentKind.MOVIE, term = "Aurora").items.single()
            // One toggle on a profile with no favourites makes Aurora its only favourite.
            repository().toggleFavorite(profile, movie.id)
        }
        val activity = launchMain()
        waitFor("home") { activity.homeRows() != null }
        activity.tagged("catalog_tab:Favoritos").performClick()
        waitFor("kinds") { activity.window.decorView.findViewWithTag<View>("catalog_kind:MOVIE") != null }
        activity.tagged("catalog_kind:MOVIE").performClick()
        waitFor("favourite") { activity.grid()?.items?.map { it.title } == listOf("Aurora Boreal (2010)") }
    }

    @Test
    fun aRemovedProfileCanBeRestored() {
        importedLibrary()
        runBlocking { repository().createProfile("Caio", null) }
        val activity = launchMain()
        waitFor("home") { activity.homeRows() != null }
        activity.tagged("catalog_tab:Perfis").performClick()
        waitFor("profiles") { activity.shows("Caio") }
        val caio = runBlocking { repository().load().profiles.single { it.name == "Caio" } }
        // The long click opens the profile's menu; item 2, followed by the positive button,
        // removes Caio.
        activity.tagged("profile_card:${caio.id}").performLongClick()
        shadowOf(latestDialog()).clickOnItem(2)
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("removed") { !activity.shows("Caio") && activity.shows("Restaurar perfil removido") }
        activity.tagged("profiles_restore").performClick()
        // Caio is the only removed profile, so he is item 0 of the restore list.
        shadowOf(latestDialog()).clickOnItem(0)
        waitFor("restored") { activity.shows("Caio") }
        assertTrue(runBlocking { repository().deletedProfiles() }.isEmpty())
    }
}
