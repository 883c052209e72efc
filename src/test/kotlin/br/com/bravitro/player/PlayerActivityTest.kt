package br.com.bravitro.player

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.View
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.Player
import br.com.bravitro.data.AppRepository
import br.com.bravitro.data.ContentKind
import br.com.bravitro.data.Profile
import br.com.bravitro.data.StreamItem
import br.com.bravitro.stubs.ProviderServer
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/**
 * The player as DetailsActivity starts it, playing small PCM WAV files from the provider stand-in:
 * raw PCM needs no decoder, and Robolectric's AudioTrack takes the samples.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val repository by lazy { AppRepository.get(app) }
    private val profile = Profile("1b4e28ba-2fa1-4d2b-9e59-0a9a9b6f2a10", "Ana", 0xff3366ff.toInt())
    private lateinit var server: ProviderServer
    /** Takes connections and never answers: a stream that stays loading. */
    private val stalled = ServerSocket(0, 1, InetAddress.getLoopbackAddress())

    @Before
    fun setUp() {
        val folder = File(app.cacheDir, "provider").apply { mkdirs() }
        mapOf("movie.wav" to 30, "e1.wav" to 2, "e2.wav" to 2, "c1.wav" to 30, "c2.wav" to 30)
            .forEach { (name, seconds) -> File(folder, name).writeBytes(wav(seconds)) }
        server = ProviderServer(folder).start()
        val base = server.baseUrl
        repository.viewing.createProfile(profile)
        repository.catalog.replace("lista", demo = false) { emit ->
            emit(StreamItem("m", "Filme", "$base/movie.wav", "Filmes", ContentKind.MOVIE))
            emit(StreamItem("x", "Sumido", "$base/missing.wav", "Filmes", ContentKind.MOVIE))
            emit(StreamItem("s", "Lento", "http://127.0.0.1:${stalled.localPort}/s.wav", "Filmes", ContentKind.MOVIE))
            emit(StreamItem("e1", "Série S01E01", "$base/e1.wav", "Séries", ContentKind.SERIES))
            emit(StreamItem("e2", "Série S01E02", "$base/e2.wav", "Séries", ContentKind.SERIES))
            emit(StreamItem("c1", "Canal 1", "$base/c1.wav", "TV", ContentKind.TV))
            emit(StreamItem("c2", "Canal 2", "$base/c2.wav", "TV", ContentKind.TV))
        }
    }

    @After
    fun tearDown() {
        server.close()
        stalled.close()
    }

    @Test
    fun playbackReachesReadyAndASecondOpeningResumesWhereTheFirstSaved() {
        val first = launch("m", paused = true)
        idleUntil { first.get().player.playbackState == Player.STATE_READY }
        first.get().seekRelative(10_000)
        first.pause().stop().destroy()
        val saved = runBlocking { repository.progressForItems(profile.id, listOf("m")) }.getValue("m")
        assertEquals(10_000L to 30_000L, saved.positionMs to saved.durationMs)

        val second = launch("m", paused = true).get()
        idleUntil { second.player.playbackState == Player.STATE_READY }
        assertEquals(10_000L, second.player.currentPosition)
    }

    @Test
    fun pausarWhileTheStreamLoadsPauses() {
        val activity = launch("s").get()
        idleUntil { activity.player.playbackState == Player.STATE_BUFFERING }
        val button = activity.window.decorView.touchables.first { (it as? TextView)?.text == "Pausar" } as TextView
        button.performClick()
        idleUntil { button.text == "Reproduzir" }
        assertEquals(false, activity.player.playWhenReady)
    }

    @Test
    fun aMissingFileShowsTheClassifiedMessage() {
        val root = launch("x").get().window.decorView
        val title = root.findViewWithTag<TextView>("player_error_title")
        idleUntil { title.text.isNotEmpty() }
        assertEquals("Conteúdo indisponível", title.text)
        assertEquals(PlaybackErrorClassifier.classify(0, 404).message, root.findViewWithTag<TextView>("player_error_message").text)
    }

    @Test
    fun aPickedSrtFileBecomesASelectedSubtitleTrack() {
        File(app.cacheDir, "legenda.srt").writeText("1\n00:00:01,000 --> 00:00:04,000\nOlá\n")
        Robolectric.setupContentProvider(SubtitleFiles::class.java, "br.com.bravitro.test.subtitles")
        val activity = launch("m", paused = true).get()
        idleUntil { activity.player.playbackState == Player.STATE_READY }
        activity.window.decorView.findViewWithTag<View>("player_subtitles").performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        val uri = Uri.parse("content://br.com.bravitro.test.subtitles/legenda.srt")
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        idleUntil {
            activity.player.currentTracks.groups.any { it.type == C.TRACK_TYPE_TEXT && it.isSelected }
        }
    }

    @Test
    fun theChannelPanelSwitchesToTheChosenChannel() {
        val activity = launch("c1").get()
        activity.window.decorView.findViewWithTag<View>("player_channels").performClick()
        val panel = ShadowDialog.getLatestDialog().window!!.decorView
        idleUntil { panel.findViewWithTag<View>("player_channel:c2") != null }
        panel.findViewWithTag<View>("player_channel:c2").performClick()
        idleUntil { activity.setup?.item?.id == "c2" }
        assertTrue(activity.player.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("/c2.wav"))
    }

    @Test
    fun theCountdownOffersTheNextEpisodeAtTheEndAndPlaysIt() {
        val activity = launch("e1").get()
        val offer = activity.window.decorView.findViewWithTag<TextView>("player_next_text")
        idleUntil { offer.isShown }
        assertTrue(offer.text.startsWith("Próximo episódio em"))
        idleUntil { activity.setup?.item?.id == "e2" }
        assertEquals(setOf("e1"), runBlocking { repository.watched(profile.id, listOf("e1", "e2")) })
    }

    /**
     * Robolectric's AudioTrack takes samples as fast as they come, so a playing file runs to its
     * end at once; [paused] is the viewer pausing right after onCreate, before the file arrives.
     */
    private fun launch(itemId: String, paused: Boolean = false): ActivityController<PlayerActivity> {
        val intent = Intent(app, PlayerActivity::class.java).putExtra("itemId", itemId)
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, intent).create()
        if (paused) controller.get().player.pause()
        return controller.start().postCreate(null).resume().visible()
    }

    /** Runs the main looper 100 ms of the shadow clock at a time while the player's threads work. */
    private fun idleUntil(done: () -> Boolean) {
        repeat(400) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
        assertTrue("not reached in 40 s of the shadow clock", done())
    }

    /** Silent 8 kHz 16-bit mono PCM. */
    private fun wav(seconds: Int): ByteArray {
        val size = 16_000 * seconds
        return ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + size).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(8_000).putInt(16_000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(size).array()
    }

    /** The document provider the picker would hand back: files of cacheDir by name. */
    class SubtitleFiles : ContentProvider() {
        private fun file(uri: Uri) = File(context!!.cacheDir, uri.lastPathSegment!!)
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
                addRow(arrayOf<Any>(uri.lastPathSegment!!, file(uri).length()))
            }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
