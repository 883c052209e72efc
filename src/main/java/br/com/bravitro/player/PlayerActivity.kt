/*
 * Opens one item: loadPlayerSetup supplies the item, profile, preferences and a PlaybackSession,
 * and play prepares ExoPlayer at the resume position that PlaybackRules allows. While the activity
 * is started, a one-second loop refreshes the seek bar, advances NextEpisodeCountdown and saves a
 * checkpoint every tenth tick during playback; each checkpoint carries the session generation and
 * a per-item sequence. When playback ends, the end is saved and the next episode is looked up. The
 * countdown's snapshots then drive the panel, and its launch ids go through switchTo. Subtitle
 * files merge with the main source only after ready completes, and style and track choices are
 * persisted per profile.
 */
package br.com.bravitro.player

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.OptIn
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import br.com.bravitro.data.AppRepository
import br.com.bravitro.data.ContentKind
import br.com.bravitro.data.PlaybackRules
import br.com.bravitro.data.PlaybackSession
import br.com.bravitro.data.Profile
import br.com.bravitro.data.SeriesIdentity
import br.com.bravitro.data.StreamItem
import br.com.bravitro.data.SubtitlePrefs
import br.com.bravitro.data.ViewerPreferences
import br.com.bravitro.ui.BACKGROUND
import br.com.bravitro.ui.MUTED
import br.com.bravitro.ui.SURFACE
import br.com.bravitro.ui.TvIcon
import br.com.bravitro.ui.addGap
import br.com.bravitro.ui.dp
import br.com.bravitro.ui.label
import br.com.bravitro.ui.round
import br.com.bravitro.ui.setTvIcon
import br.com.bravitro.ui.tvButton
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Plays one catalogue item (extra [EXTRA_ITEM_ID]) for the active profile, with its own TV controls,
 * progress checkpoints, subtitles, track preferences, the channel panel and the next-episode offer.
 */
@OptIn(UnstableApi::class)
class PlayerActivity : ComponentActivity() {
    /**
     * Holds everything one item needs before it can start; setup keeps the one now playing.
     */
    class PlayerSetup(
        val item: StreamItem,
        val subtitlePrefs: SubtitlePrefs,
        val playbackPrefs: ViewerPreferences,
        val session: PlaybackSession,
        val profile: Profile,
    )

    /**
     * The repository is resolved on first use, once the activity has a context, and every instance
     * shares the process-wide repository.
     */
    val repository: AppRepository by lazy { AppRepository.get(this) }
    /**
     * Read from the active profile on the first open and then kept, so switching items stays on
     * the same profile.
     */
    lateinit var profileId: String
        private set
    /**
     * Built in onCreate before the views and released in onDestroy.
     */
    internal lateinit var player: ExoPlayer
        private set
    /**
     * Null until the first item is played; save, zap and offerNext do nothing while it is null.
     */
    internal var setup: PlayerSetup? = null
        private set

    private var prefs = ViewerPreferences()
    private var style = SubtitlePrefs()
    // ViewingStore takes a checkpoint only with a sequence above the stored one (-1 after beginPlayback).
    private var sequence = 0L
    /**
     * The video's own source, without subtitles. attachSubtitle always merges with this one, so a
     * second subtitle file replaces the first instead of stacking.
     */
    private var mainSource: MediaSource? = null
    /**
     * Set in onStop to whether playback was wanted, so onStart resumes only what was playing.
     */
    private var resumeOnStart = false
    /**
     * Holds the Uris whose persistable read grant was taken; they are released together in
     * onDestroy.
     */
    private val grants = mutableListOf<Uri>()
    // Completed once an item is prepared: a subtitle picked before that (the activity recreated
    // behind the picker) waits for the video it belongs to.
    private val ready = CompletableDeferred<Unit>()
    /**
     * Holds the offer's phase; each of its calls returns a snapshot, which render shows.
     */
    private val countdown = NextEpisodeCountdown()

    private lateinit var playerView: PlayerView
    private lateinit var title: TextView
    private lateinit var seekBar: PlayerSeekBar
    private lateinit var time: TextView
    private lateinit var playPause: Button
    private lateinit var channels: Button
    private lateinit var nextPanel: LinearLayout
    private lateinit var nextText: TextView
    private lateinit var playNext: Button
    private lateinit var errorPanel: LinearLayout
    private lateinit var errorTitle: TextView
    private lateinit var errorMessage: TextView
    private lateinit var retry: Button
    private lateinit var back: Button

    /**
     * Registered while the activity is being constructed, as the Activity Result API requires; a
     * cancelled picker delivers null and nothing happens.
     */
    private val pickSubtitle = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) attachSubtitle(uri)
    }

    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            refreshPosition()
            // The end checkpoint is launched before the lookup for the next episode, so the store
            // records this episode as finished.
            if (playbackState == Player.STATE_ENDED) {
                save(ended = true)
                offerNext()
            }
        }

        // Follows playWhenReady, not isPlaying: a stream that is still loading shows "Pausar".
        override fun onEvents(player: Player, events: Player.Events) {
            // Only a change of playWhenReady or of the playback state can change the button; other
            // events leave it alone.
            if (!events.containsAny(Player.EVENT_PLAY_WHEN_READY_CHANGED, Player.EVENT_PLAYBACK_STATE_CHANGED)) return
            val playing = !Util.shouldShowPlayButton(player)
            playPause.text = if (playing) "Pausar" else "Reproduzir"
            playPause.setTvIcon(if (playing) TvIcon.PAUSE else TvIcon.PLAY)
        }

        // Every player error goes to the error panel, classified into a title, a message and
        // whether a retry is offered.
        override fun onPlayerError(error: PlaybackException) = showError(PlaybackErrorClassifier.from(error))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        player = ExoPlayer.Builder(this).build().apply { addListener(listener) }
        setContentView(buildViews())
        playerView.player = player
        playPause.requestFocus()
        // Without an item id the activity closes at once; finish returns Unit, so the return ends
        // onCreate.
        val itemId = intent.getStringExtra(EXTRA_ITEM_ID) ?: return finish()
        open(itemId, intent.getBooleanExtra(EXTRA_FROM_BEGINNING, false))
        // repeatOnLifecycle cancels the loop when the activity stops and restarts it on start,
        // with ticks counting from 0 again.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                var ticks = 0
                while (true) {
                    delay(TICK_MS)
                    refreshPosition()
                    follow(countdown.tick(SystemClock.elapsedRealtime()))
                    // With one-second ticks, this saves at ticks 10, 20, 30 and so on, and only
                    // while the player is actually playing.
                    if (++ticks % SAVE_EVERY_TICKS == 0 && player.isPlaying) save(ended = false)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The flag is cleared after use, so a later start without a stop in between does not
        // resume again.
        if (resumeOnStart) player.play()
        resumeOnStart = false
    }

    override fun onResume() {
        super.onResume()
        // elapsedRealtime is monotonic, so the countdown's remaining time is unaffected by
        // wall-clock changes.
        render(countdown.resume(SystemClock.elapsedRealtime()))
    }

    override fun onPause() {
        // The countdown pauses and a checkpoint is saved before super.onPause.
        render(countdown.pause(SystemClock.elapsedRealtime()))
        save(ended = false)
        super.onPause()
    }

    override fun onStop() {
        // playWhenReady must be read before pause, which sets it to false.
        resumeOnStart = player.playWhenReady
        player.pause()
        // The countdown gets stop rather than pause once the activity is no longer visible, and
        // its snapshot is rendered.
        render(countdown.stop())
        super.onStop()
    }

    override fun onDestroy() {
        // The player is released first, and the grants taken for subtitle files are given back
        // afterwards.
        player.release()
        releaseGrants(grants, contentResolver)
        super.onDestroy()
    }

    /**
     * Media and channel keys are consumed by returning true, and channel keys act only on TV items
     * (see zap). All other keys get the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = when (keyCode) {
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> true.also { togglePlay() }
        KeyEvent.KEYCODE_CHANNEL_UP -> true.also { zap(1) }
        KeyEvent.KEYCODE_CHANNEL_DOWN -> true.also { zap(-1) }
        else -> super.onKeyDown(keyCode, event)
    }

    fun seekRelative(deltaMs: Long) {
        // A non-seekable stream ignores the jump.
        if (!player.isCurrentMediaItemSeekable) return
        // An unknown duration leaves no upper bound. For example, at 5000 ms a -10 s jump is
        // clamped to 0, and at 55000 ms with a 60000 ms duration a +10 s jump stops at 60000.
        val duration = player.duration.takeIf { it != C.TIME_UNSET } ?: Long.MAX_VALUE
        player.seekTo((player.currentPosition + deltaMs).coerceIn(0L, duration))
        refreshPosition()
    }

    fun openChannels() {
        // The panel reads the current item id through the lambda each time and plays a chosen
        // channel through switchTo; its cleanup runs when the dialog is dismissed.
        PlayerChannelsPanel(this, repository, { setup?.item?.id }, ::switchTo) { dialog, cleanup ->
            dialog.setOnDismissListener { cleanup() }
            dialog.show()
        }.show()
    }

    /**
     * The countdown's update may name an item to launch, which follow passes to switchTo.
     */
    fun requestNext() = follow(countdown.playNow())

    /**
     * Cancelling returns a snapshot in the CANCELLED phase, which hides the panel.
     */
    fun dismissNextOffer() = render(countdown.cancel())

    private fun open(itemId: String, fromBeginning: Boolean) {
        // profileId is loaded only on the first open; an absent active profile makes
        // requireNotNull throw, which lands in the error branch below.
        lifecycleScope.launch {
            val next = try {
                if (!::profileId.isInitialized) profileId = requireNotNull(repository.load().activeProfileId)
                loadPlayerSetup(this@PlayerActivity, itemId, fromBeginning)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // The item left the catalogue or there is no profile: nothing can be played.
                return@launch showError(PlaybackErrorClassifier.classify(PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND))
            }
            play(next, fromBeginning)
        }
    }

    private fun play(next: PlayerSetup, fromBeginning: Boolean) {
        // A pending offer belongs to the item being left.
        render(countdown.cancel())
        errorPanel.visibility = View.GONE
        setup = next
        // Checkpoints for the new item start again at sequence 0.
        sequence = 0L
        prefs = next.playbackPrefs
        title.text = next.item.title
        channels.visibility = if (next.item.kind == ContentKind.TV) View.VISIBLE else View.GONE
        applyStyle(next.subtitlePrefs)
        applyTrackPreferences()
        val progress = next.session.progress
        // A saved position is used only when fromBeginning is false and PlaybackRules.canResume
        // allows it for the item's kind, progress and watched flag; otherwise playback starts at
        // 0.
        val start = if (!fromBeginning && PlaybackRules.canResume(next.item.kind, progress, next.session.watched)) {
            progress?.positionMs ?: 0L
        } else 0L
        val source = try {
            DefaultMediaSourceFactory(this).createMediaSource(MediaItem.fromUri(next.item.url))
        } catch (_: IllegalStateException) {
            // No media source module for this stream type (DASH and SmoothStreaming are not in the build).
            return showError(PlaybackErrorClassifier.classify(PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED))
        }
        mainSource = source
        // The start position goes in with the source, so playback begins there instead of seeking
        // after preparation.
        player.setMediaSource(source, start)
        player.prepare()
        player.play()
        // Only now, with mainSource set, is ready handed to completeBarrier, so a subtitle waiting
        // in attachSubtitle merges with this item's source.
        completeBarrier(ready)
    }

    private fun switchTo(itemId: String) {
        // The item being left gets a checkpoint before the next one opens, and the next one never
        // starts from the beginning.
        save(ended = false)
        open(itemId, fromBeginning = false)
    }

    private fun zap(direction: Int) {
        // Only TV items zap; a null from adjacentChannel leaves the current channel playing.
        val current = setup?.item?.takeIf { it.kind == ContentKind.TV } ?: return
        lifecycleScope.launch { repository.adjacentChannel(current.id, direction)?.let { switchTo(it.id) } }
    }

    /** A checkpoint of the current item; the end was saved with ended = true and is not overwritten. */
    private fun save(ended: Boolean) {
        // Nothing is saved without an item or while the player is idle. After the end, only the
        // ended call writes, so a later pause cannot overwrite the end.
        val current = setup ?: return
        val state = player.playbackState
        if (state == Player.STATE_IDLE || (!ended && state == Player.STATE_ENDED)) return
        // Position and duration are read now, on the main thread, not when the coroutine runs; an
        // unknown duration is sent as 0.
        val position = player.currentPosition
        val duration = player.duration.takeIf { it != C.TIME_UNSET } ?: 0L
        // The sequence is taken before launching, so checkpoints keep the order in which they were
        // made.
        val checkpoint = sequence++
        lifecycleScope.launch {
            saveProgress(repository, profileId, current.item, position, duration, current.session.generation, checkpoint, ended)
        }
    }

    private fun togglePlay() {
        // shouldShowPlayButton is false while playback is wanted, so this branch pauses and saves.
        if (!Util.shouldShowPlayButton(player)) {
            player.pause()
            save(ended = false)
        } else {
            // At the end, play alone leaves the player ended, so the position goes back to 0
            // first.
            if (player.playbackState == Player.STATE_ENDED) player.seekTo(0)
            player.play()
        }
    }

    private fun refreshPosition() {
        // An unset duration counts as 0: the bar is disabled and the time reads "Ao vivo".
        val duration = player.duration.takeIf { it != C.TIME_UNSET } ?: 0L
        seekBar.isEnabled = player.isCurrentMediaItemSeekable && duration > 0
        // SeekBar takes an Int, so durations above Int.MAX_VALUE ms are clamped for the maximum.
        seekBar.max = duration.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        seekBar.progress = player.currentPosition.coerceIn(0L, duration).toInt()
        // A live stream shows "Ao vivo" even when it reports a duration.
        time.text = if (duration > 0 && !player.isCurrentMediaItemLive) "${clock(player.currentPosition)} / ${clock(duration)}" else "Ao vivo"
    }

    /**
     * For example, 3725000 ms is 3725 s, and 3725 / 3600 = 1, 3725 / 60 % 60 = 2 and 3725 % 60 = 5
     * give "1:02:05".
     */
    private fun clock(ms: Long): String = (ms / 1000).let { "%d:%02d:%02d".format(it / 3600, it / 60 % 60, it % 60) }

    private fun offerNext() {
        val current = setup ?: return
        // Only series episodes get a next-episode offer.
        if (current.item.kind != ContentKind.SERIES) return
        lifecycleScope.launch {
            val identity = SeriesIdentity.from(current.item)
            // Without season and episode numbers there is no order to follow, only what is left
            // unwatched (this episode was just saved as watched).
            val next = if (identity?.season != null && identity.episode != null) {
                repository.nextEpisodeAfter(current.item.id)
            } else repository.nextUnwatchedEpisode(profileId, current.item.id, identity?.season)
            // The season ends when the next episode carries a different season number; for
            // example, season 1 episode 10 followed by season 2 episode 1 gives true. A next
            // episode without a season number also gives true, since null differs from the known
            // season.
            val seasonEnded = next != null && identity?.season != null &&
                SeriesIdentity.from(next)?.season != identity.season
            // The key includes the session generation, so rewatching the same episode makes a new
            // offer.
            val key = NextEpisodePlaybackKey(current.item.id, current.session.generation)
            // Autoplay comes from the profile's preferences. A null next id is passed on too, and
            // render then keeps the panel hidden.
            render(countdown.offer(key, next?.id, prefs.autoplayNextEpisode, SystemClock.elapsedRealtime(), seasonEnded))
        }
    }

    private fun follow(update: NextEpisodeUpdate) {
        // The snapshot is shown first, and the switch happens only when the update names an item
        // to launch.
        render(update.snapshot)
        update.launchItemId?.let(::switchTo)
    }

    private fun render(snapshot: NextEpisodeSnapshot) {
        val shown = snapshot.nextItemId != null &&
            snapshot.phase != NextEpisodePhase.FIRED && snapshot.phase != NextEpisodePhase.CANCELLED
        // Focus moves to "Assistir agora" only when the panel becomes visible, so the update on
        // each tick does not pull focus back.
        if (shown && nextPanel.visibility != View.VISIBLE) playNext.requestFocus()
        nextPanel.visibility = if (shown) View.VISIBLE else View.GONE
        nextText.text = when (snapshot.phase) {
            NextEpisodePhase.COUNTING -> "Próximo episódio em ${snapshot.remainingSeconds} s"
            NextEpisodePhase.SEASON_END -> "Fim da temporada. Assistir ao próximo episódio?"
            else -> "Próximo episódio disponível"
        }
    }

    /**
     * Focus goes to retry when a retry is offered and to the back button otherwise, so the remote
     * always lands on a visible action.
     */
    private fun showError(info: PlaybackErrorInfo) {
        errorTitle.text = info.title
        errorMessage.text = info.message
        retry.visibility = if (info.retryRecommended) View.VISIBLE else View.GONE
        errorPanel.visibility = View.VISIBLE
        (if (info.retryRecommended) retry else back).requestFocus()
    }

    private fun retryPlayback() {
        errorPanel.visibility = View.GONE
        // The player keeps its media source, so preparing again retries the same stream.
        player.prepare()
        player.play()
    }

    private fun attachSubtitle(uri: Uri) {
        // The picker offers a persistable grant; it is kept while the player lives and released in
        // onDestroy.
        try {
            // When the grant is not persistable, SecurityException is thrown. The file is still
            // used for this session; it is only left out of the grants to release.
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            grants += uri
        } catch (_: SecurityException) {
        }
        lifecycleScope.launch {
            // The mime is detected off the main thread; null means the file was not accepted as a
            // subtitle.
            val mime = withContext(Dispatchers.IO) { detectSubtitleMime(this@PlayerActivity, uri) }
            // Waits until an item has been prepared, so a pick delivered to a recreated activity
            // finds its video.
            ready.await()
            val main = mainSource
            if (mime == null || main == null) {
                Toast.makeText(this@PlayerActivity, "Use um arquivo .srt ou .vtt de até 5 MB.", Toast.LENGTH_LONG).show()
                return@launch
            }
            // The video's current duration is passed in microseconds; Util.msToUs keeps
            // C.TIME_UNSET as it is.
            val external = ExternalSubtitleSource(this@PlayerActivity, uri, mime, Util.msToUs(player.duration))
            // The merged source replaces the player's source at the current position and is
            // prepared again, while mainSource stays the bare video.
            player.setMediaSource(MergingMediaSource(main, external.create()), player.currentPosition)
            player.prepare()
            // Picking a file turns subtitles on and persists that preference.
            if (!prefs.subtitlesEnabled) updatePrefs(prefs.copy(subtitlesEnabled = true))
        }
    }

    private fun applyStyle(value: SubtitlePrefs) {
        // The style is stored normalized, so the style menu compares and cycles normalized values.
        style = value.normalized()
        // subtitleView can be null, and then only the stored style changes.
        playerView.subtitleView?.apply {
            val edge = if (style.edge) CaptionStyleCompat.EDGE_TYPE_OUTLINE else CaptionStyleCompat.EDGE_TYPE_NONE
            setStyle(CaptionStyleCompat(style.color, style.background, Color.TRANSPARENT, edge, Color.BLACK, null))
            setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, style.sizeSp.toFloat())
            setBottomPaddingFraction(style.bottomPadding)
        }
    }

    private fun applyTrackPreferences() {
        // AUTO_LANGUAGE becomes null, meaning no preferred language, and turning subtitles off
        // disables the text track type entirely.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setPreferredAudioLanguage(prefs.audioLanguage.takeUnless { it == ViewerPreferences.AUTO_LANGUAGE })
            .setPreferredTextLanguage(prefs.subtitleLanguage.takeUnless { it == ViewerPreferences.AUTO_LANGUAGE })
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !prefs.subtitlesEnabled)
            .build()
    }

    private fun updatePrefs(next: ViewerPreferences) {
        prefs = next.normalized()
        applyTrackPreferences()
        // The value is pinned before launching; otherwise the lambda would read the prefs property
        // when it runs, possibly after later changes.
        val snapshot = prefs
        lifecycleScope.launch { persistTrackPreference(repository, profileId, snapshot) }
    }

    /**
     * Each group's first format gives its language. Missing and undetermined languages are
     * dropped, and duplicates collapse.
     */
    private fun trackLanguages(type: Int): List<String> = player.currentTracks.groups
        .filter { it.type == type }
        .mapNotNull { it.mediaTrackGroup.getFormat(0).language }
        .filter { it != C.LANGUAGE_UNDETERMINED }
        .distinct()

    /**
     * Names are shown in Brazilian Portuguese, and a tag that yields a blank name is shown as it
     * is.
     */
    private fun languageLabel(tag: String): String =
        Locale.forLanguageTag(tag).getDisplayName(Locale("pt", "BR")).ifBlank { tag }

    private fun chooseAudio() {
        val languages = trackLanguages(C.TRACK_TYPE_AUDIO)
        // Index 0 is "Automático" and index n picks languages[n - 1]; for example, index 2 picks
        // the second language.
        choose("Áudio", listOf("Automático") + languages.map(::languageLabel)) { index ->
            updatePrefs(prefs.copy(audioLanguage = languages.getOrNull(index - 1) ?: ViewerPreferences.AUTO_LANGUAGE))
        }
    }

    private fun chooseSubtitles() {
        val languages = trackLanguages(C.TRACK_TYPE_TEXT)
        // Index 0 turns subtitles off and 1 is automatic, because languages.getOrNull(-1) is null.
        // The last index opens the picker, and any index n in between picks languages[n - 2].
        val labels = listOf("Desligadas", "Automáticas") + languages.map(::languageLabel) + "Abrir arquivo .srt ou .vtt…"
        choose("Legendas", labels) { index ->
            when (index) {
                0 -> updatePrefs(prefs.copy(subtitlesEnabled = false))
                // The picker accepts these MIME types; detectSubtitleMime then decides whether the
                // picked file is usable.
                labels.lastIndex -> pickSubtitle.launch(arrayOf("text/vtt", "application/x-subrip", "text/plain", "application/octet-stream"))
                else -> updatePrefs(prefs.copy(
                    subtitlesEnabled = true,
                    subtitleLanguage = languages.getOrNull(index - 2) ?: ViewerPreferences.AUTO_LANGUAGE,
                ))
            }
        }
    }

    private fun chooseStyle() {
        // Each option advances one value and wraps. For example, size 48 is at index 4, and (4 +
        // 1) % 5 = 0 takes it back to 18.
        val s = style
        val colors = listOf(Color.WHITE to "branca", Color.YELLOW to "amarela", Color.CYAN to "ciano")
        val backgrounds = listOf(Color.TRANSPARENT to "nenhum", Color.argb(160, 0, 0, 0) to "escuro")
        val sizes = listOf(18, 24, 32, 40, 48)
        val paddings = listOf(0.02f, 0.08f, 0.15f, 0.25f, 0.35f)
        // A value not in the lists shows as "personalizada" or "personalizado", and choosing that
        // option moves it to the first listed value, since indexOf returns -1.
        choose("Estilo das legendas", listOf(
            "Tamanho: ${s.sizeSp} sp",
            "Cor: ${colors.firstOrNull { it.first == s.color }?.second ?: "personalizada"}",
            "Fundo: ${backgrounds.firstOrNull { it.first == s.background }?.second ?: "personalizado"}",
            "Contorno: ${if (s.edge) "ligado" else "desligado"}",
            "Distância da base: ${Math.round(s.bottomPadding * 100)}%",
        )) { index ->
            val next = when (index) {
                0 -> s.copy(sizeSp = sizes.after(s.sizeSp))
                1 -> s.copy(color = colors.map { it.first }.after(s.color))
                2 -> s.copy(background = backgrounds.map { it.first }.after(s.background))
                3 -> s.copy(edge = !s.edge)
                else -> s.copy(bottomPadding = paddings.after(s.bottomPadding))
            }
            // The style is applied at once, and its normalized snapshot is what gets persisted.
            applyStyle(next)
            val snapshot = style
            lifecycleScope.launch { updateStyle(repository, profileId, snapshot) }
            // Reopened so several changes can be made in a row.
            chooseStyle()
        }
    }

    /** The value after [value], wrapping; a value not in the list starts from the first. */
    private fun <T> List<T>.after(value: T): T = this[(indexOf(value) + 1) % size]

    private fun choose(heading: String, labels: List<String>, onPick: (Int) -> Unit) {
        // Each dialog reports the index of the tapped row, and the callers map that back to their
        // own lists.
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(heading)
            .setItems(labels.toTypedArray()) { _, which -> onPick(which) }
            .show()
    }

    private fun buildViews(): View {
        // The built-in controller is off, so these views are the only controls; buildViews must
        // run before anything touches the lateinit views.
        playerView = PlayerView(this).apply { useController = false }
        title = label("", 22f, bold = true)
        time = label("", 14f, MUTED).apply { setPadding(dp(12), 0, 0, 0) }
        seekBar = PlayerSeekBar(this).apply {
            tag = "player_seek"
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Only moves by the user seek; the progress that refreshPosition sets on every
                    // tick does not.
                    if (fromUser) player.seekTo(progress.toLong())
                }
                override fun onStartTrackingTouch(bar: SeekBar) = Unit
                override fun onStopTrackingTouch(bar: SeekBar) = Unit
            })
        }
        // Wide enough for "Reproduzir" too, so the row keeps its place when the label changes.
        playPause = tvButton("Pausar", TvIcon.PAUSE, ::togglePlay).apply { minWidth = dp(140) }
        // Channels are opened through OpenChannelsAction with this activity. play shows the button
        // only for TV items.
        channels = tvButton("Canais", TvIcon.TV, OpenChannelsAction(this)).apply { tag = "player_channels" }
        val controls = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(32), dp(16), dp(32), dp(24))
            setBackgroundColor(Color.argb(170, 0, 0, 0))
            addView(title)
            addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(seekBar, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                addView(time)
            })
            addView(LinearLayout(context).apply {
                listOf(
                    tvButton("Do início", TvIcon.REPLAY) { player.seekTo(0) },
                    tvButton("-10 s", TvIcon.SKIP_BACK) { seekRelative(-10_000) },
                    playPause,
                    tvButton("+10 s", TvIcon.SKIP_FORWARD) { seekRelative(10_000) },
                    channels,
                    tvButton("Áudio", TvIcon.AUDIO, ::chooseAudio),
                    tvButton("Legendas", TvIcon.SUBTITLES, ::chooseSubtitles).apply { tag = "player_subtitles" },
                    tvButton("Estilo", TvIcon.SETTINGS, ::chooseStyle),
                ).forEach {
                    // Narrower sides than tvButton's, so a channel's eight buttons fit a 960 dp row.
                    it.setPadding(dp(12), dp(7), dp(12), dp(7))
                    addView(it)
                    addGap(width = 6)
                }
            })
        }
        // The bar never hides, so subtitles are laid out above it.
        controls.addOnLayoutChangeListener { bar, _, _, _, _, _, _, _, _ -> playerView.subtitleView?.setPadding(0, 0, 0, bar.height) }
        nextText = label("", 20f, bold = true).apply { tag = "player_next_text" }
        playNext = tvButton("Assistir agora", TvIcon.PLAY, RequestNextAction(this))
        nextPanel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // The panel starts hidden, and render shows it.
            visibility = View.GONE
            background = round(SURFACE)
            setPadding(dp(20), dp(16), dp(20), dp(16))
            addView(nextText)
            addView(LinearLayout(context).apply {
                setPadding(0, dp(12), 0, 0)
                addView(playNext)
                addGap()
                addView(tvButton("Cancelar", TvIcon.CLOSE, DismissNextOfferAction(this@PlayerActivity)))
            })
        }
        errorTitle = label("", 26f, bold = true).apply { tag = "player_error_title" }
        errorMessage = label("", 18f, MUTED).apply {
            tag = "player_error_message"
            gravity = Gravity.CENTER
            setPadding(0, dp(12), 0, dp(20))
        }
        retry = tvButton("Tentar novamente", TvIcon.REFRESH, ::retryPlayback)
        back = tvButton("Voltar", TvIcon.BACK) { finish() }
        errorPanel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            visibility = View.GONE
            setPadding(dp(64), dp(32), dp(64), dp(32))
            setBackgroundColor(BACKGROUND)
            addView(errorTitle)
            addView(errorMessage)
            addView(LinearLayout(context).apply {
                addView(retry)
                addGap()
                addView(back)
            })
        }
        // Children stack in the order they are added, so the error panel, added last, covers the
        // video, the controls and the next panel.
        return FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(playerView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(controls, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
            addView(nextPanel, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.END).apply {
                setMargins(dp(32), dp(32), dp(32), dp(32))
            })
            addView(errorPanel, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
    }

    companion object {
        /** The catalogue id of the item to play; DetailsActivity puts it in its explicit Intent. */
        const val EXTRA_ITEM_ID = "itemId"
        /** Optional: true starts a movie or episode at 0 instead of its saved position. */
        const val EXTRA_FROM_BEGINNING = "fromBeginning"
        /**
         * TICK_MS times SAVE_EVERY_TICKS gives one checkpoint per 10 s of playback.
         */
        private const val TICK_MS = 1_000L
        private const val SAVE_EVERY_TICKS = 10
    }
}
