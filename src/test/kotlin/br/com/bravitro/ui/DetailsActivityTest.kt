/*
 * Imports a playlist from test resources through a local ProviderServer. It opens DetailsActivity
 * for items found by title, reading every TextView under the activity's list. The tests cover the
 * provider's synopsis and year, a channel guide in time order, switching seasons, the fallback
 * when the provider fails, and the favourite button. open waits until the list has text and
 * nothing still reads "Carregando", and waitFor runs pending main-looper work between checks.
 */
package br.com.bravitro.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import br.com.bravitro.data.AppRepository
import br.com.bravitro.data.TransferControl
import br.com.bravitro.stubs.ProviderServer
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A tall screen, so the list binds every section at once.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h3000dp")
class DetailsActivityTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: ProviderServer
    private lateinit var repository: AppRepository

    @Before
    fun importPlaylist() {
        for (name in listOf("playlist.m3u", "vod_info_7.json")) {
            File(folder.root, name).writeBytes(javaClass.getResourceAsStream("/provider/$name")!!.readBytes())
        }
        server = ProviderServer(folder.root).start()
        repository = AppRepository.get(app)
        // The URL has the get.php form with username and password parameters, so the repository
        // treats the server as a provider it can query.
        runBlocking { repository.importUrl("${server.baseUrl}/get.php?username=u&password=p", TransferControl()) }
    }

    @After
    fun stop() = server.close()

    @Test
    fun movieShowsTheProvidersSynopsisAndYearAndPlays() {
        val activity = open("Filme Sete")
        assertTrue(activity.texts().contains("Uma sinopse do provedor."))
        assertTrue(activity.texts().contains("2019 · Drama"))
        activity.root.findViewWithTag<View>("details_play").performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("br.com.bravitro.player.PlayerActivity", started.component?.className)
        assertEquals(activity.itemId, started.getStringExtra("itemId"))
    }

    @Test
    fun channelWithAConfiguredGuideListsItsProgrammesInTimeOrder() {
        val now = System.currentTimeMillis()
        // Times are formatted in UTC with a numeric offset, such as "20240101120000 +0000" in
        // shape.
        val time = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }
        fun programme(title: String, from: Int, to: Int) =
            "<programme channel=\"canal.um\" start=\"${time.format(Date(now + from * 60_000L))}\" stop=\"${time.format(Date(now + to * 60_000L))}\"><title>$title</title></programme>"
        File(folder.root, "guide.xml").writeText(
            "<tv><channel id=\"canal.um\"/>${programme("Terceiro", 60, 90)}${programme("Primeiro", -10, 30)}${programme("Segundo", 30, 60)}</tv>",
        )
        runBlocking { repository.configureEpg("${server.baseUrl}/get.php?username=u&password=p", TransferControl()) }

        val texts = open("Canal Um").texts()
        val order = listOf("Primeiro", "Segundo", "Terceiro").map(texts::indexOf)
        // indexOf gives -1 for a missing title, and -1 would break the sorted order. So this
        // passes only when all three titles are present and in time order.
        assertTrue(order.toString(), order[0] >= 0 && order == order.sorted())
        // The line just above the current programme's title is its "No ar" label.
        assertTrue(texts[order[0] - 1].startsWith("No ar · "))
    }

    @Test
    fun seriesShowsItsSeasonsAndTheChosenSeasonsEpisodes() {
        val activity = open("Minha Série S01E01")
        val texts = activity.texts()
        assertTrue(texts.containsAll(listOf("Temporada 1", "Temporada 2", "Minha Série S01E01", "Minha Série S01E02")))
        // The first season is shown on opening, so no second-season episode appears yet.
        assertFalse(texts.contains("Minha Série S02E01"))

        activity.root.findViewWithTag<View>("details_season:2").performClick()
        waitFor { activity.texts().contains("Minha Série S02E01") }
        assertFalse(activity.texts().contains("Minha Série S01E02"))
    }

    @Test
    fun failingProviderShowsThePlaylistsDataAndTheUnavailableNote() {
        // The server closes before the screen opens, so fetching the provider's details fails and
        // the playlist's own data must fill in.
        server.close()
        val movie = open("Filme Oito").texts()
        assertTrue(movie.containsAll(listOf("Sinopse da lista", "Fonte: Lista M3U")))
        assertTrue(open("Canal Dois").texts().contains("Programação indisponível para este canal."))
    }

    @Test
    fun favouriteButtonTogglesTheFavourite() {
        // The profile must exist before opening, because the favourite is stored for it.
        val profile = runBlocking { repository.createProfile("Ana", null) }
        val activity = open("Filme Sete")
        val favourites = { runBlocking { repository.favorites(profile.id) } }
        activity.root.findViewWithTag<TextView>("details_favorite").performClick()
        waitFor { activity.itemId in favourites() }
        assertEquals("Remover dos favoritos", activity.root.findViewWithTag<TextView>("details_favorite").text)
        activity.root.findViewWithTag<TextView>("details_favorite").performClick()
        waitFor { activity.itemId !in favourites() }
    }

    private fun open(title: String): DetailsActivity {
        // null asks for every kind. With 50 slots, the small test playlist fits on one page, and
        // single fails if a title is missing or repeated.
        val id = runBlocking { repository.catalogPage(null, limit = 50) }.items.single { it.title == title }.id
        val activity = Robolectric.buildActivity(DetailsActivity::class.java, Intent(app, DetailsActivity::class.java).putExtra("itemId", id))
            .setup().get()
        waitFor { activity.texts().let { texts -> texts.isNotEmpty() && texts.none { it.startsWith("Carregando") } } }
        return activity
    }

    private fun waitFor(condition: () -> Boolean) {
        repeat(250) {
            // idle runs the main looper's tasks that are already due, without moving the clock.
            // The sleep gives background loading time to finish.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    private fun DetailsActivity.texts(): List<String> = buildList {
        fun walk(view: View) {
            if (view is TextView) add(view.text.toString())
            if (view is ViewGroup) for (index in 0 until view.childCount) walk(view.getChildAt(index))
        }
        // The walk starts at the list, so text outside it, such as a toolbar, is not included.
        walk(list)
    }
}
