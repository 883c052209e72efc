/*
 * Shows one catalogue item, looked up by the id in the intent, as a RecyclerView of keyed rows.
 * The rows are hero, schedule for TV, seasons when the group has any, related titles, or a lone
 * missing row. All screen state lives in the activity's fields. Every change updates fields and
 * calls render, which builds a fresh row list; the content values let the diff rebind only changed
 * rows, and each bind rebuilds its views from the fields. open runs once per creation and orders
 * the loads. For channels, a ticking coroutine rewrites programme labels in place, and key presses
 * bump a generation counter handed to focus restoration.
 */
package br.com.bravitro.ui

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils.TruncateAt
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.bravitro.data.AppRepository
import br.com.bravitro.data.CatalogPage
import br.com.bravitro.data.ContentGroup
import br.com.bravitro.data.ContentKind
import br.com.bravitro.data.EditorialMetadata
import br.com.bravitro.data.EpgRefreshStatus
import br.com.bravitro.data.Programme
import br.com.bravitro.data.SeriesIdentity
import br.com.bravitro.data.StreamItem
import br.com.bravitro.player.PlayerActivity
import coil.load
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * One title: hero with the editorial data and the play/favourite buttons, then the TV schedule or
 * the seasons and episodes, then related titles. Rows are rebuilt on every bind, so focus is kept
 * by tag (FocusRestoreListener) across renders.
 */
class DetailsActivity : ComponentActivity() {
    /** [content] holds what the row shows, so DetailRowsDiffCallback rebinds only changed rows. */
    internal data class DetailRow(val key: String, val content: Any?)

    internal lateinit var repository: AppRepository
    internal lateinit var root: View
    internal lateinit var list: RecyclerView
    /**
     * Read once from the intent in onCreate; it is empty when the extra is absent.
     */
    internal var itemId = ""
    internal var editorial = EditorialMetadata()
    internal var guideSnapshot: EpgRefreshStatus? = null
    internal var usesSavedGuide = false
    /**
     * While true, the hero and schedule show loading text instead of the editorial notes and
     * source.
     */
    internal var metadataLoading = true
    internal var relatedItems: List<StreamItem> = emptyList()
    internal var episodePage = CatalogPage(emptyList(), 0)
    /**
     * Bumped on every key-down; render hands its current value to FocusRestoreListener.
     */
    internal var focusInteractionGeneration = 0L
    private var item: StreamItem? = null
    private var group: ContentGroup? = null
    /**
     * The season whose episodes are shown; 0 is labelled "Sem temporada" in bindSeasons.
     */
    private var season: Int? = null
    private var profileId: String? = null
    private var favorite = false
    /**
     * The season load in flight, cancelled when another season is chosen.
     */
    private var seasonJob: Job? = null
    private val rows = RowsAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repository = AppRepository.get(this)
        itemId = intent.getStringExtra("itemId").orEmpty()
        list = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@DetailsActivity)
            // With no item animator, rebinds replace rows at once without change animations.
            itemAnimator = null
            adapter = rows
            clipToPadding = false
            setPadding(0, 0, 0, dp(32))
        }
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(BACKGROUND)
            setPadding(dp(40), dp(20), dp(40), 0)
            addView(tvButton("Voltar") { finish() }.apply { styleAsBackButton() }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
            addView(list, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        }
        setContentView(root)
        // open suspends on repository calls, so it runs in the lifecycle scope and stops with the
        // activity.
        lifecycleScope.launch { open() }
    }

    /** Every key press counts as interaction, so a late render does not pull focus back. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) focusInteractionGeneration += 1
        return super.dispatchKeyEvent(event)
    }

    private suspend fun open() {
        // A failure while reading the item, profile, favourites, group or episodes counts as a
        // missing item. Cancellation is rethrown so the coroutine still stops.
        val selected = try {
            repository.item(itemId)?.also { selected ->
                profileId = repository.load().activeProfileId
                favorite = profileId?.let { repository.favoriteKey(selected) in repository.favorites(it) } ?: false
                if (selected.kind == ContentKind.SERIES) {
                    val found = repository.contentGroup(itemId)
                    // The opened episode's season comes first; without one, the first season.
                    season = SeriesIdentity.from(selected)?.season?.takeIf { it in found.seasons } ?: found.seasons.firstOrNull()
                    episodePage = repository.episodes(itemId, season)
                    group = found
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            null
        }
        if (selected == null) {
            // An unknown id or a failed read leaves only the missing row, and no further loads
            // start.
            rows.submit(listOf(DetailRow("missing", null)))
            return
        }
        item = selected
        // The first render comes before related titles and editorial data, so the hero and its
        // play button show at once while metadataLoading is still true.
        render()
        // Related titles load in their own coroutine, alongside the editorial load below.
        lifecycleScope.launch { loadRelatedItems() }
        if (selected.kind == ContentKind.TV) lifecycleScope.launch {
            // Keeps the programme states in step with the clock while the screen lives.
            while (isActive) {
                // Sleeps until the next tick ProgrammeUiClock chooses for the current time, then
                // rewrites only the labels already on screen.
                delay(ProgrammeUiClock.nextTickDelayMs(scheduleNowMs()))
                updateVisibleProgrammeClock(scheduleNowMs())
            }
        }
        // Awaited last, so open returns only when this load ends.
        loadEditorialMetadata(selected)
    }

    /**
     * The one source of the current time for programme states and labels in this screen.
     */
    internal fun scheduleNowMs(): Long = System.currentTimeMillis()

    internal suspend fun loadGuideEditorial(item: StreamItem): EditorialMetadata = br.com.bravitro.ui.loadEditorialMetadata(item)

    internal suspend fun loadCatalogEditorial(item: StreamItem): EditorialMetadata = loadEditorialMetadataSecond(item)

    internal fun render() {
        val selected = item ?: return
        // The first render puts focus on play; later ones restore whatever held it.
        val focusTag = if (rows.itemCount == 0) "details_play" else root.findFocus()?.tag as? String
        rows.submit(buildList {
            // Programmes are stripped from the hero's content, so a schedule-only change leaves
            // the hero bound. favorite and metadataLoading are included because the hero's buttons
            // and notes depend on them.
            add(DetailRow("hero", listOf(selected, editorial.copy(programmes = emptyList()), favorite, metadataLoading)))
            if (selected.kind == ContentKind.TV) {
                // This list holds everything bindSchedule reads, so a change to any of it rebinds
                // the schedule.
                add(DetailRow("schedule", listOf(editorial.programmes, editorial.unavailableMessage, metadataLoading, guideSnapshot, usesSavedGuide)))
            }
            // The content holds the group, the chosen season and its page, so picking a season
            // rebinds this row.
            if (group?.seasons.orEmpty().isNotEmpty()) add(DetailRow("seasons", listOf(group, season, episodePage)))
            if (relatedItems.isNotEmpty()) add(DetailRow("related", relatedItems))
        })
        // Added after submit so it sees the layout that follows, and given the generation current
        // at this render.
        focusTag?.let { list.addOnLayoutChangeListener(FocusRestoreListener(focusInteractionGeneration, this, it)) }
    }

    /** Refreshes the state labels of the programmes on screen, without rebinding the rows. */
    internal fun updateVisibleProgrammeClock(nowMs: Long) {
        for (programme in editorial.programmes) {
            // Rows not in the view tree are skipped. Child 0 of a found row is its timing label
            // because bindSchedule adds it first; the title and description stay untouched.
            val view = root.findViewWithTag<ViewGroup>(programme.tag()) ?: continue
            (view.getChildAt(0) as? TextView)?.text = timing(programme, nowMs)
            view.contentDescription = spoken(programme, nowMs)
        }
    }

    /**
     * bindSchedule sets this tag and updateVisibleProgrammeClock searches for it, so the two must
     * agree.
     */
    private fun Programme.tag() = "programme:$startMs:$endMs"

    /**
     * Visible line: the state label, " · ", then the start and end time labels joined by a dash.
     */
    private fun timing(programme: Programme, nowMs: Long): String =
        "${ProgrammeUiClock.stateLabel(ProgrammeUiClock.state(programme.startMs, programme.endMs, nowMs))} · " +
            "${ProgrammeUiClock.timeLabel(programme.startMs)}–${ProgrammeUiClock.timeLabel(programme.endMs)}"

    /**
     * Spoken form used as contentDescription: accessible state, title, then start "às" end.
     */
    private fun spoken(programme: Programme, nowMs: Long): String =
        "${ProgrammeUiClock.accessibleLabel(ProgrammeUiClock.state(programme.startMs, programme.endMs, nowMs))}: ${programme.title}, " +
            "${ProgrammeUiClock.timeLabel(programme.startMs)} às ${ProgrammeUiClock.timeLabel(programme.endMs)}"

    private fun play(id: String) {
        startActivity(Intent(this, PlayerActivity::class.java).putExtra("itemId", id))
    }

    /**
     * Does nothing without a loaded item or an active profile; the hero shows the favourite button
     * only when a profile exists.
     */
    private fun toggleFavorite() {
        val selected = item ?: return
        val profile = profileId ?: return
        lifecycleScope.launch {
            try {
                // favorite takes the value the repository returns, not a local flip, and render
                // rebuilds the hero button from it.
                favorite = repository.toggleFavorite(profile, repository.favoriteKey(selected))
                render()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // The button keeps its previous state; the next press tries again.
            }
        }
    }

    private fun selectSeason(value: Int) {
        // Cancelling the previous load means only the last chosen season can write season and
        // episodePage.
        seasonJob?.cancel()
        seasonJob = lifecycleScope.launch {
            try {
                val page = repository.episodes(itemId, value)
                // season and episodePage change only after the page has loaded, so a failure or
                // cancellation leaves the previous season on screen.
                season = value
                episodePage = page
                render()
                // Focus moves to the first episode once the new rows are laid out; an empty page
                // adds no listener.
                page.items.firstOrNull()?.let { list.addOnLayoutChangeListener(EpisodeFocusListener(this@DetailsActivity, it)) }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // The season shown stays as it was.
            }
        }
    }

    /** Scrolls to a section and focuses its first useful control once it is laid out. */
    private fun jumpTo(key: String) {
        // A key absent from the current rows, such as seasons for a group without any, does
        // nothing.
        val position = rows.rows.indexOfFirst { it.key == key }.takeIf { it >= 0 } ?: return
        // The listener is attached before scrolling so it is in place for the layout that the
        // scroll and requestLayout bring.
        list.addOnLayoutChangeListener(SectionFocusListener(this, key, position))
        list.scrollToPosition(position)
        list.requestLayout()
    }

    private fun section(box: LinearLayout, title: String) {
        box.addView(label(title, 20f, bold = true).apply { setPadding(dp(4), dp(20), 0, dp(8)) })
    }

    private fun bindHero(box: LinearLayout, selected: StreamItem) {
        val poster = FrameLayout(this).apply { background = round(SURFACE, dp(12).toFloat()); clipToOutline = true }
        val fallback = label("Sem imagem", 12f, MUTED).apply { gravity = Gravity.CENTER }
        val image = ImageView(this).apply {
            // Channel logos are fitted whole, while film and series posters fill the frame and
            // crop.
            scaleType = if (selected.kind == ContentKind.TV) ImageView.ScaleType.CENTER_INSIDE else ImageView.ScaleType.CENTER_CROP
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        poster.addView(fallback, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        poster.addView(image, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Uses the editorial poster first and the item's logo otherwise; the "Sem imagem" text
        // lies beneath the image.
        image.load(editorial.poster ?: selected.logo) { listener(HeroPosterListener(fallback, fallback)) }

        val text = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(28), 0, 0, 0)
        }
        val kind = when (selected.kind) {
            ContentKind.TV -> "CANAL DE TV"
            ContentKind.MOVIE -> "FILME"
            // For series, the group title names the show, falling back to the item's own title.
            ContentKind.SERIES -> "SÉRIE · ${group?.title ?: selected.title}"
        }
        text.addView(label("$kind · ${selected.group}", 12f, ACCENT, bold = true))
        text.addGap(height = 8)
        text.addView(label(editorial.title ?: selected.title, 30f, bold = true).apply { maxLines = 2; ellipsize = TruncateAt.END })
        // Absent facts are dropped before joining. Example: year 2020, 120 minutes, genres Drama
        // and Crime, and rating 8 give "2020 · 120 min · Drama, Crime · Nota 8".
        val facts = listOfNotNull(
            editorial.year,
            editorial.durationMinutes?.let { "$it min" },
            editorial.genres.joinToString(", ").ifEmpty { null },
            editorial.rating?.let { "Nota $it" },
        ).joinToString(" · ")
        // With no facts at all, the line is left out.
        if (facts.isNotEmpty()) text.addView(label(facts, 15f, MUTED).apply { setPadding(0, dp(6), 0, 0) })
        (editorial.synopsis ?: selected.description)?.let {
            text.addView(label(it, 16f).apply { maxLines = 6; ellipsize = TruncateAt.END; setPadding(0, dp(10), 0, 0) })
        }
        editorial.director?.let { text.addView(label("Direção: $it", 14f, MUTED)) }
        if (editorial.cast.isNotEmpty()) text.addView(label("Elenco: ${editorial.cast.joinToString(", ")}", 14f, MUTED).apply { maxLines = 2; ellipsize = TruncateAt.END })
        // A channel's note belongs to its schedule section.
        val note = when {
            metadataLoading -> "Carregando informações…"
            selected.kind != ContentKind.TV -> editorial.unavailableMessage
            else -> null
        }
        note?.let { text.addView(label(it, 14f, MUTED).apply { setPadding(0, dp(8), 0, 0) }) }
        // The source is shown only after loading has ended.
        if (!metadataLoading) editorial.sourceLabel?.let { text.addView(label("Fonte: $it", 12f, MUTED).apply { setPadding(0, dp(6), 0, 0) }) }

        val buttons = LinearLayout(this).apply { setPadding(0, dp(16), 0, 0) }
        // This tag is the one render focuses on the first render.
        buttons.addView(tvButton("Assistir", TvIcon.PLAY) { play(selected.id) }.apply { tag = "details_play" })
        // The favourite button exists only with an active profile, matching toggleFavorite's early
        // return.
        if (profileId != null) {
            buttons.addGap(width = 12)
            buttons.addView(tvButton(if (favorite) "Remover dos favoritos" else "Favoritar", if (favorite) TvIcon.HEART_FILLED else TvIcon.HEART) { toggleFavorite() }.apply { tag = "details_favorite" })
        }
        when {
            // A TV item jumps to its schedule and a series with seasons to the seasons row;
            // anything else gets no jump button. The key also goes into the button's tag.
            selected.kind == ContentKind.TV -> "schedule" to tvButton("Programação", TvIcon.CALENDAR) { jumpTo("schedule") }
            group?.seasons.orEmpty().isNotEmpty() -> "seasons" to tvButton("Episódios", TvIcon.SERIES) { jumpTo("seasons") }
            else -> null
        }?.let { (key, button) ->
            buttons.addGap(width = 12)
            buttons.addView(button.apply { tag = "details_jump:$key" })
        }
        text.addView(buttons)

        box.addView(LinearLayout(this).apply {
            // TV posters are landscape at 260×150 dp; others are portrait at 200×290 dp.
            addView(poster, LinearLayout.LayoutParams(dp(if (selected.kind == ContentKind.TV) 260 else 200), dp(if (selected.kind == ContentKind.TV) 150 else 290)))
            addView(text, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        })
    }

    private fun bindSchedule(box: LinearLayout) {
        section(box, "Programação")
        // One time value for the whole section, so every programme's state is computed against the
        // same instant.
        val now = scheduleNowMs()
        val programmes = editorial.programmes.sortedWith(ScheduleProgrammeComparator())
        for (programme in programmes) {
            box.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                tag = programme.tag()
                background = focusBackground()
                isFocusable = true
                isFocusableInTouchMode = true
                setPadding(dp(16), dp(10), dp(16), dp(10))
                contentDescription = spoken(programme, now)
                addView(label(timing(programme, now), 13f, ACCENT))
                addView(label(programme.title, 17f, bold = true).apply { maxLines = 2; ellipsize = TruncateAt.END })
                programme.description?.let { addView(label(it, 14f, MUTED).apply { maxLines = 3; ellipsize = TruncateAt.END }) }
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(8) })
        }
        if (programmes.isEmpty()) {
            // Priority: the loading text while loading, then the editorial's unavailable message,
            // then a default text.
            val empty = if (metadataLoading) "Carregando programação…" else editorial.unavailableMessage ?: "Programação indisponível para este canal."
            box.addView(label(empty, 15f, MUTED))
        }
        // The saved guide's summary appears only when it is in use and a snapshot exists.
        guideSnapshot?.takeIf { usesSavedGuide }?.let {
            box.addView(label(ProgrammeUiClock.guideSummary(it, now), 12f, MUTED).apply { setPadding(0, dp(6), 0, 0) })
        }
    }

    private fun bindSeasons(box: LinearLayout) {
        section(box, "Temporadas")
        val chips = LinearLayout(this)
        for (value in group?.seasons.orEmpty()) {
            // Clicking the season already shown does nothing.
            val selected = value == season
            chips.addView(tvButton(if (value == 0) "Sem temporada" else "Temporada $value") { if (!selected) selectSeason(value) }.apply {
                // Only the season shown carries the plain tag SectionFocusListener looks for.
                tag = if (selected) "details_season" else "details_season:$value"
                isSelected = selected
            })
            chips.addGap(width = 10)
        }
        box.addView(HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(chips) })
        val page = episodePage
        // Example: 50 loaded of 120 gives "50 de 120 episódios"; once all are loaded, only the
        // total shows.
        box.addView(label(
            if (page.items.size < page.total) "${page.items.size} de ${page.total} episódios" else "${page.total} episódios",
            13f, MUTED,
        ).apply { setPadding(dp(4), dp(10), 0, dp(6)) })
        for (episode in page.items) {
            val cover = FrameLayout(this).apply { background = round(SURFACE, dp(8).toFloat()); clipToOutline = true }
            val fallback = label("Sem imagem", 11f, MUTED).apply { gravity = Gravity.CENTER }
            val image = ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            cover.addView(fallback, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            cover.addView(image, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            image.load(episode.logo) { listener(EpisodeCoverListener(fallback, fallback)) }
            val identity = SeriesIdentity.from(episode)
            // Example: season 2, episode 5 gives "T2 · E5". A missing part is dropped, and with
            // neither part no number label is added.
            val number = listOfNotNull(identity?.season?.let { "T$it" }, identity?.episode?.let { "E$it" }).joinToString(" · ")
            box.addView(LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, dp(6), 0, dp(6))
                addView(cover, LinearLayout.LayoutParams(dp(160), dp(90)))
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(dp(16), 0, dp(16), 0)
                    addView(label(episode.title, 16f, bold = true).apply { maxLines = 2; ellipsize = TruncateAt.END })
                    if (number.isNotEmpty()) addView(label(number, 13f, MUTED))
                }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                addView(tvButton("Assistir", TvIcon.PLAY) { play(episode.id) }.apply {
                    // A per-episode tag, so focus can return to the same episode's button across
                    // renders.
                    tag = "episode_play:${episode.id}"
                    contentDescription = "Assistir ${episode.title}"
                })
            })
        }
    }

    private fun bindRelated(box: LinearLayout) {
        section(box, "Relacionados")
        val cards = LinearLayout(this)
        for (related in relatedItems) {
            cards.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                tag = "related:${related.id}"
                background = focusBackground()
                isFocusable = true
                isFocusableInTouchMode = true
                setPadding(dp(12), dp(10), dp(12), dp(10))
                addView(label(related.title, 15f, bold = true).apply { maxLines = 2; ellipsize = TruncateAt.END })
                addView(label(related.group, 12f, MUTED).apply { maxLines = 1; ellipsize = TruncateAt.END })
                setOnClickListener {
                    // Opens the related title in a new details screen on top of this one.
                    startActivity(Intent(this@DetailsActivity, DetailsActivity::class.java).putExtra("itemId", related.id))
                }
            }, LinearLayout.LayoutParams(dp(220), dp(96)).apply { rightMargin = dp(12) })
        }
        box.addView(HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(cards) })
    }

    private inner class RowsAdapter : RecyclerView.Adapter<RowHolder>() {
        var rows: List<DetailRow> = emptyList()
            private set

        fun submit(next: List<DetailRow>) {
            // The diff is computed against the old list before it is replaced. rows is set before
            // dispatch so the binds it triggers read the new list.
            val diff = DiffUtil.calculateDiff(DetailRowsDiffCallback(rows, next))
            rows = next
            diff.dispatchUpdatesTo(this)
        }

        override fun getItemCount() = rows.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        })

        // Each bind rebuilds the row's views from the activity's current state.
        override fun onBindViewHolder(holder: RowHolder, position: Int) {
            // The holder may have shown another row kind, so its views are cleared first.
            holder.box.removeAllViews()
            // Any other key, which open only sets as "missing", shows the not-in-catalogue
            // message.
            when (rows[position].key) {
                "hero" -> item?.let { bindHero(holder.box, it) }
                "schedule" -> bindSchedule(holder.box)
                "seasons" -> bindSeasons(holder.box)
                "related" -> bindRelated(holder.box)
                else -> holder.box.addView(label("Este título não está mais no catálogo.", 18f, MUTED).apply { setPadding(0, dp(24), 0, 0) })
            }
        }
    }

    private class RowHolder(val box: LinearLayout) : RecyclerView.ViewHolder(box)
}
