/*
 * Robolectric tests of FootballActivity's match schedule and of the football row on Início, run
 * against a ProviderServer serving a temporary folder. Before each test, configureGuide copies the
 * provider playlist, writes an XMLTV guide around the current time and imports both through the
 * repository, so the activity finds stored channels and programmes when it opens. Each test then
 * polls with waitFor until the visible texts, filtered to the matches list, reach the expected
 * order, and After closes the server.
 */
package br.com.bravitro.ui

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import br.com.bravitro.data.ContentKind
import br.com.bravitro.data.TransferControl
import br.com.bravitro.data.ViewerPreferences
import br.com.bravitro.stubs.ProviderServer
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A tall screen, so the schedule binds every row at once.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h3000dp")
class FootballActivityTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: ProviderServer
    /**
     * Titles counted as matches; shown() keeps only these, so Jornal da Noite never enters a
     * comparison. Today's three are listed by start time: matches[0] at now − 30 min, matches[1]
     * at now − 20, matches[2] at now − 10.
     */
    private val matches = listOf(
        "Libertadores: São Paulo x Flamengo",
        "Brasileirão: Palmeiras x Santos",
        "Copa do Brasil: Grêmio x Bahia",
        "Brasileirão: Santos x Corinthians",
    )

    /** Today's matches run through now, so they fall on today whatever the hour; tomorrow's one is in the afternoon. */
    @Before
    fun configureGuide() {
        // The server answers get.php with playlist.m3u from its own root, so the playlist must sit
        // beside the generated guide.
        File(folder.root, "playlist.m3u").writeBytes(File(providerFolder, "playlist.m3u").readBytes())
        val minute = 60_000L
        // Truncated to whole seconds because the guide's time format has no milliseconds, so
        // 1_234_567 ms becomes 1_234_000 and formatting drops nothing.
        val now = System.currentTimeMillis() / 1_000 * 1_000
        // An hour ahead, but capped one second before the end of today's window: if that end is 30
        // minutes away, end becomes that end minus 1 000 ms, so no match runs into tomorrow.
        val end = minOf(now + 60 * minute, ProgrammeUiClock.dayWindow(now).second - 1_000)
        // 900 and 1 020 minutes after tomorrow's window starts are 15 h and 17 h.
        val tomorrow = ProgrammeUiClock.dayWindow(now, 1).first
        val format = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // Written out of start order, so the ordered assertion passes only if the schedule sorts
        // by start time.
        val programmes = listOf(
            listOf("canal.dois", matches[2], now - 10 * minute, end),
            listOf("canal.um", "Jornal da Noite", now - 40 * minute, end),
            listOf("canal.dois", matches[0], now - 30 * minute, end),
            listOf("canal.um", matches[1], now - 20 * minute, end),
            listOf("canal.um", matches[3], tomorrow + 900 * minute, tomorrow + 1_020 * minute),
        )
        File(folder.root, "guide.xml").writeText(programmes.joinToString("", "<tv>", "</tv>") { (channel, title, start, stop) ->
            "<programme channel=\"$channel\" start=\"${format.format(start)}\" stop=\"${format.format(stop)}\"><title>$title</title></programme>"
        })
        server = ProviderServer(folder.root).start()
        // The temporary folder has no credentials file, so the server accepts any non-empty
        // username and password.
        val address = "${server.baseUrl}/get.php?username=u&password=p"
        runBlocking {
            repository().importUrl(address, TransferControl())
            repository().configureEpg(address, TransferControl())
        }
    }

    @After
    fun stop() = server.close()

    private fun open(): FootballActivity = Robolectric.buildActivity(FootballActivity::class.java).setup().get()

    /**
     * Visible texts in view-tree order, so comparing with a list also checks the display order.
     */
    private fun FootballActivity.shown() = texts(window.decorView).filter { it in matches }

    private fun FootballActivity.tagged(tag: String): View = requireNotNull(window.decorView.findViewWithTag<View>(tag)) { tag }

    @Test
    fun theScheduleListsTodayInTimeOrderAndTomorrowOnItsDay() {
        val activity = open()
        waitFor("today") { activity.shown().isNotEmpty() }
        assertEquals(matches.take(3), activity.shown())
        activity.tagged("football_day:1").performClick()
        waitFor("tomorrow") { activity.shown() == listOf(matches[3]) }
    }

    @Test
    fun theFavouriteFilterNarrowsToTheProfilesTeam() {
        val profile = runBlocking { repository().createProfile("Ana", null).id }
        val activity = open()
        waitFor("today") { activity.shown().size == 3 }
        activity.tagged("football_filter").performClick()
        // For this fresh profile, the filter leaves only the São Paulo match.
        waitFor("São Paulo only") { activity.shown() == listOf(matches[0]) }
        // After Santos is confirmed in the team dialog, only today's Santos match, matches[1],
        // remains, because matches[3] falls tomorrow.
        activity.tagged("football_team").performClick()
        (latestDialog().tagged("football_team_name") as EditText).setText("Santos")
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("Santos only") { activity.shown() == listOf(matches[1]) }
        assertEquals("Santos", runBlocking { repository().viewerPreferences(profile) }.favoriteTeam)
    }

    @Test
    fun inicioShowsTheTeamsRowAndAnEntryOpensItsChannel() {
        runBlocking {
            val profile = repository().createProfile("Ana", null).id
            repository().updateViewerPreferences(profile, ViewerPreferences(favoriteTeam = "Santos"))
        }
        val activity = launchMain()
        waitFor("football row") { activity.homeRows()?.any { it.key == "home-football" } == true }
        val row = activity.homeRows()!!.single { it.key == "home-football" }
        assertEquals("Santos na sua TV", row.title)
        val entries = row.football!!.entries
        // Unlike the day-filtered schedule, the row holds both Santos matches, today's before
        // tomorrow's.
        assertEquals(listOf(matches[1], matches[3]), entries.map { it.broadcast.title })
        waitFor("card") { activity.window.decorView.findViewWithTag<View>(entries[0].broadcast.id) != null }
        activity.tagged(entries[0].broadcast.id).performClick()
        // Both Santos programmes are on canal.um, so the click is expected to open DetailsActivity
        // for the channel the catalogue finds under Canal Um.
        val started = shadowOf(activity).nextStartedActivity
        val canalUm = runBlocking { repository().catalogPage(ContentKind.TV, term = "Canal Um").items.single() }
        assertEquals(DetailsActivity::class.java.name, started.component?.className)
        assertEquals(canalUm.id, started.getStringExtra("itemId"))
    }
}
