/*
 * Drives PlayerActivity under Robolectric against a local ProviderServer that serves files written
 * into the cache folder. The files are WAV files from setUp and, for one test, HLS playlists with
 * fMP4 segments. setUp also creates a fixed profile and replaces the catalogue with items whose
 * ids reach the activity in the "itemId" extra, the same way DetailsActivity starts it. Each test
 * opens the player through launch, then polls player or view state with idleUntil. That helper
 * moves the main looper's shadow clock while real time passes for the player's own threads. The
 * tests cover resuming, pausing during loading, error text, a picked subtitle file, the channel
 * panel, the next-episode countdown and HLS.
 */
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
import br.com.bravitro.ui.texts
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
    /**
     * The id is fixed so that queries such as progressForItems and watched can use profile.id
     * directly.
     */
    private val profile = Profile("1b4e28ba-2fa1-4d2b-9e59-0a9a9b6f2a10", "Ana", 0xff3366ff.toInt())
    private lateinit var server: ProviderServer
    /** Takes connections and never answers: a stream that stays loading. */
    private val stalled = ServerSocket(0, 1, InetAddress.getLoopbackAddress())

    @Before
    fun setUp() {
        // The HLS test writes its playlists into this same folder later, so the server started
        // here serves them too.
        val folder = File(app.cacheDir, "provider").apply { mkdirs() }
        // Episodes last 2 s so e1 reaches its end quickly for the countdown. The 30 s files leave
        // room for the 10 s seek.
        mapOf("movie.wav" to 30, "e1.wav" to 2, "e2.wav" to 2, "c1.wav" to 30, "c2.wav" to 30)
            .forEach { (name, seconds) -> File(folder, name).writeBytes(wav(seconds)) }
        server = ProviderServer(folder).start()
        val base = server.baseUrl
        repository.viewing.createProfile(profile)
        // "x" names a file the folder lacks, "s" points at the socket that never answers, and "h"
        // and "l" refer to playlists that only the HLS test writes.
        repository.catalog.replace("lista", demo = false) { emit ->
            emit(StreamItem("m", "Filme", "$base/movie.wav", "Filmes", ContentKind.MOVIE))
            emit(StreamItem("x", "Sumido", "$base/missing.wav", "Filmes", ContentKind.MOVIE))
            emit(StreamItem("s", "Lento", "http://127.0.0.1:${stalled.localPort}/s.wav", "Filmes", ContentKind.MOVIE))
            emit(StreamItem("e1", "Série S01E01", "$base/e1.wav", "Séries", ContentKind.SERIES))
            emit(StreamItem("e2", "Série S01E02", "$base/e2.wav", "Séries", ContentKind.SERIES))
            emit(StreamItem("c1", "Canal 1", "$base/c1.wav", "TV", ContentKind.TV))
            emit(StreamItem("c2", "Canal 2", "$base/c2.wav", "TV", ContentKind.TV))
            emit(StreamItem("h", "Filme HLS", "$base/vod.m3u8", "Filmes", ContentKind.MOVIE))
            emit(StreamItem("l", "Canal HLS", "$base/live.m3u8", "TV", ContentKind.TV))
        }
    }

    @After
    fun tearDown() {
        // Both listening sockets are closed so each test starts with fresh ports.
        server.close()
        stalled.close()
    }

    @Test
    fun playbackReachesReadyAndASecondOpeningResumesWhereTheFirstSaved() {
        // The movie starts paused because, as launch explains, it would otherwise play straight to
        // its end.
        val first = launch("m", paused = true)
        idleUntil { first.get().player.playbackState == Player.STATE_READY }
        // Seeking 10,000 ms from 0 lands at 10,000. Tearing the activity down must leave that
        // position stored, with the WAV's 30,000 ms duration.
        first.get().seekRelative(10_000)
        first.pause().stop().destroy()
        val saved = runBlocking { repository.progressForItems(profile.id, listOf("m")) }.getValue("m")
        assertEquals(10_000L to 30_000L, saved.positionMs to saved.durationMs)

        // The second opening must start at the stored position without the viewer seeking.
        val second = launch("m", paused = true).get()
        idleUntil { second.player.playbackState == Player.STATE_READY }
        assertEquals(10_000L, second.player.currentPosition)
    }

    @Test
    fun pausarWhileTheStreamLoadsPauses() {
        // The stalled socket keeps this item buffering, so the button still reads "Pausar".
        val activity = launch("s").get()
        idleUntil { activity.player.playbackState == Player.STATE_BUFFERING }
        val button = activity.window.decorView.touchables.first { (it as? TextView)?.text == "Pausar" } as TextView
        button.performClick()
        // The label switching to "Reproduzir" shows that the pause reached the screen, and the
        // next line checks that it reached the player.
        idleUntil { button.text == "Reproduzir" }
        assertEquals(false, activity.player.playWhenReady)
    }

    @Test
    fun aMissingFileShowsTheClassifiedMessage() {
        val root = launch("x").get().window.decorView
        val title = root.findViewWithTag<TextView>("player_error_title")
        idleUntil { title.text.isNotEmpty() }
        assertEquals("Conteúdo indisponível", title.text)
        // The expected text comes from PlaybackErrorClassifier.classify(0, 404) rather than from a
        // literal, so this test follows the classifier's wording.
        assertEquals(PlaybackErrorClassifier.classify(0, 404).message, root.findViewWithTag<TextView>("player_error_message").text)
    }

    @Test
    fun aPickedSrtFileBecomesASelectedSubtitleTrack() {
        // One cue shown from 1 s to 4 s.
        File(app.cacheDir, "legenda.srt").writeText("1\n00:00:01,000 --> 00:00:04,000\nOlá\n")
        // The authority registered here matches the content URI handed back below, so the activity
        // can query and open that URI.
        Robolectric.setupContentProvider(SubtitleFiles::class.java, "br.com.bravitro.test.subtitles")
        val activity = launch("m", paused = true).get()
        idleUntil { activity.player.playbackState == Player.STATE_READY }
        activity.window.decorView.findViewWithTag<View>("player_subtitles").performClick()
        // The third entry of the subtitle dialog opens the document picker.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        val uri = Uri.parse("content://br.com.bravitro.test.subtitles/legenda.srt")
        // Feeding the picker's result back as RESULT_OK with the URI is how a chosen file reaches
        // the activity.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The test passes once a text track group is selected in the player.
        idleUntil {
            activity.player.currentTracks.groups.any { it.type == C.TRACK_TYPE_TEXT && it.isSelected }
        }
    }

    @Test
    fun theChannelPanelSwitchesToTheChosenChannel() {
        val activity = launch("c1").get()
        activity.window.decorView.findViewWithTag<View>("player_channels").performClick()
        val panel = ShadowDialog.getLatestDialog().window!!.decorView
        // The panel fills its channel list asynchronously, so the test waits for the c2 row to
        // appear before clicking it.
        idleUntil { panel.findViewWithTag<View>("player_channel:c2") != null }
        panel.findViewWithTag<View>("player_channel:c2").performClick()
        idleUntil { activity.setup?.item?.id == "c2" }
        // The switch must also have replaced the player's media item, not just the activity's
        // setup.
        assertTrue(activity.player.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("/c2.wav"))
    }

    @Test
    fun theCountdownOffersTheNextEpisodeAtTheEndAndPlaysIt() {
        // Not paused, so the 2 s episode runs to its end right away and the countdown appears.
        val activity = launch("e1").get()
        val offer = activity.window.decorView.findViewWithTag<TextView>("player_next_text")
        idleUntil { offer.isShown }
        assertTrue(offer.text.startsWith("Próximo episódio em"))
        idleUntil { activity.setup?.item?.id == "e2" }
        // Only the finished e1 counts as watched. e2 has only just started.
        assertEquals(setOf("e1"), runBlocking { repository.watched(profile.id, listOf("e1", "e2")) })
    }

    @Test
    fun hlsPlaylistsPlayAndALiveOneReadsAoVivo() {
        val folder = File(app.cacheDir, "provider")
        hls(folder, "vod", live = false)
        hls(folder, "live", live = true)
        val movie = launch("h")
        // A position past 0 shows that segments were fetched and played, not just the playlist.
        idleUntil { movie.get().player.currentPosition > 0 }
        assertTrue(!movie.get().window.decorView.findViewWithTag<View>("player_error_title").isShown)
        movie.pause().stop().destroy()

        val channel = launch("l").get()
        // A live playlist reports as live, and the test waits until its window duration is known.
        idleUntil { channel.player.isCurrentMediaItemLive && channel.player.duration > 0 }
        // The next ticks write the time line with the window's duration known.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue("Ao vivo" in texts(channel.window.decorView))
    }

    /**
     * Robolectric's AudioTrack takes samples as fast as they come, so a playing file runs to its
     * end at once; [paused] is the viewer pausing right after onCreate, before the file arrives.
     */
    private fun launch(itemId: String, paused: Boolean = false): ActivityController<PlayerActivity> {
        // The "itemId" extra is the only input the activity needs here.
        val intent = Intent(app, PlayerActivity::class.java).putExtra("itemId", itemId)
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, intent).create()
        // The pause lands between onCreate and onStart, before any media has loaded.
        if (paused) controller.get().player.pause()
        return controller.start().postCreate(null).resume().visible()
    }

    /** Runs the main looper 100 ms of the shadow clock at a time while the player's threads work. */
    private fun idleUntil(done: () -> Boolean) {
        // 400 turns of 100 ms make the 40 s of shadow clock named in the failure message. The 5 ms
        // real sleep gives the player's threads time to work.
        repeat(400) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
        // The final check runs done once more, so a condition met on the last turn still passes.
        assertTrue("not reached in 40 s of the shadow clock", done())
    }

    /** Silent 8 kHz 16-bit mono PCM. */
    private fun wav(seconds: Int): ByteArray {
        // 8,000 samples a second at 2 bytes each give 16,000 bytes a second, for example 480,000
        // bytes for the 30 s movie.
        val size = 16_000 * seconds
        // The header is 44 bytes, and 36 + size is the RIFF chunk length: the file length less the
        // 8 bytes of "RIFF" and the length field itself.
        return ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + size).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(8_000).putInt(16_000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(size).array()
    }

    /**
     * An HLS media playlist of three 2 s fragmented MP4 segments of silent 8 kHz 16-bit mono PCM
     * ('sowt', which needs no decoder); without the end tag it is a live one.
     */
    private fun hls(folder: File, name: String, live: Boolean) {
        // Every call writes init.mp4 with the same bytes, so the vod and live playlists share one
        // init segment.
        File(folder, "init.mp4").writeBytes(box("ftyp", "iso6".toByteArray(), ints(0), "iso6".toByteArray()) + box("moov",
            box("mvhd", ints(0, 0, 0, 8_000, 0)),
            box("trak",
                box("tkhd", ints(7, 0, 0, 1, 0, 0, 0, 0, 0, 0x0100_0000, 0x1_0000, 0, 0, 0, 0x1_0000, 0, 0, 0, 0x4000_0000, 0, 0)),
                box("mdia",
                    box("mdhd", ints(0, 0, 0, 8_000, 0, 0x55c4_0000)),
                    box("hdlr", ints(0, 0), "soun".toByteArray(), ints(0, 0, 0, 0)),
                    box("minf", box("stbl",
                        box("stsd", ints(0, 1), box("sowt", ints(0, 1, 0, 0, 0x0001_0010, 0, 8_000 shl 16))),
                        box("stts", ints(0, 0)), box("stsc", ints(0, 0)), box("stsz", ints(0, 0, 0)), box("stco", ints(0, 0)),
                    )),
                ),
            ),
            box("mvex", box("trex", ints(0, 1, 1, 0, 0, 0))),
        ))
        for (i in 0 until 3) {
            // One sample of 2 s; the data offset counts from the start of moof.
            fun moof(offset: Int) = box("moof", box("mfhd", ints(0, i + 1)), box("traf",
                box("tfhd", ints(0x02_0000, 1)), box("tfdt", ints(0, i * 16_000)), box("trun", ints(0x301, 1, offset, 16_000, 32_000))))
            // moof(0) is built only to learn the box size, which the offset value does not change.
            // Adding the 8-byte mdat header points the offset at the first sample byte. The mdat's
            // 32,000 zero bytes make 2 s at 16,000 bytes a second.
            File(folder, "$name$i.m4s").writeBytes(moof(moof(0).size + 8) + box("mdat", ByteArray(32_000)))
        }
        // EXT-X-MAP names the shared init segment. Leaving out EXT-X-ENDLIST for the live playlist
        // lets the player treat it as live.
        File(folder, "$name.m3u8").writeText("#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-TARGETDURATION:2\n#EXT-X-MAP:URI=\"init.mp4\"\n" +
            (0 until 3).joinToString("") { "#EXTINF:2.0,\n$name$it.m4s\n" } + if (live) "" else "#EXT-X-ENDLIST\n")
    }

    /**
     * ByteBuffer writes big-endian by default, which is the byte order MP4 boxes use.
     */
    private fun ints(vararg values: Int): ByteArray = ByteBuffer.allocate(4 * values.size).apply { values.forEach { putInt(it) } }.array()

    /**
     * The size field counts the 8 header bytes as well as the parts, so box("mdat",
     * ByteArray(32_000)) is 32,008 bytes long.
     */
    private fun box(type: String, vararg parts: ByteArray): ByteArray {
        val size = 8 + parts.sumOf { it.size }
        return parts.fold(ByteBuffer.allocate(size).putInt(size).put(type.toByteArray())) { buffer, part -> buffer.put(part) }.array()
    }

    /** The document provider the picker would hand back: files of cacheDir by name. */
    class SubtitleFiles : ContentProvider() {
        private fun file(uri: Uri) = File(context!!.cacheDir, uri.lastPathSegment!!)
        override fun onCreate() = true
        /**
         * The one row gives the display name and byte size for any URI, whatever projection or
         * selection is passed.
         */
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
