/*
 * Lists football broadcasts from the saved EPG for one chosen day, loaded a page at a time into a
 * RecyclerView of keyed rows. The optional favourite-team filter and the team itself come from the
 * active profile's viewer preferences. Day buttons, the filter and the team dialog each reset the
 * state and call load(append = false), and "Mais jogos" calls load(append = true). load holds one
 * job at a time, writes the paging fields, and then calls render. render turns those fields into
 * rows, with a message first, broadcasts, a truncation note and the more button. It also keeps
 * focus by tag, and a clock loop calls it on every tick so state labels stay current.
 */
package br.com.bravitro.ui

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils.TruncateAt
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.bravitro.data.AppRepository
import br.com.bravitro.data.FootballBroadcast
import br.com.bravitro.data.FootballSchedule
import br.com.bravitro.data.StreamItem
import br.com.bravitro.data.ViewerPreferences
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The football schedule: the broadcasts the saved guide holds for one day in Brasília time, a
 * page at a time, optionally only the favourite team's. Each channel of a broadcast opens that
 * channel's details. Rows are rebuilt on every bind, so focus is kept by tag
 * (FootballFocusRestoreListener) across renders.
 */
class FootballActivity : ComponentActivity() {
    /** [content] holds what the row shows, so FootballRowsDiffCallback rebinds only changed rows. */
    internal data class Row(val key: String, val content: Any?)

    internal lateinit var repository: AppRepository
    internal lateinit var root: View
    internal lateinit var list: RecyclerView
    internal var focusInteractionGeneration = 0L
    private var profileId: String? = null
    private var preferences = ViewerPreferences()
    /**
     * Days after today, from 0 to DAYS - 1, chosen with the day buttons.
     */
    private var dayOffset = 0
    private var favoriteOnly = false
    private var broadcasts: List<FootballBroadcast> = emptyList()
    /**
     * The offset of the next page to ask for; a fresh load resets it to 0.
     */
    private var nextOffset = 0
    private var hasMore = false
    /**
     * Set once any page reports truncation and kept until the next fresh load.
     */
    private var truncated = false
    /**
     * Shown as the top row while set, and null once any broadcast is loaded.
     */
    private var message: String? = "Carregando jogos…"
    /** The first load puts focus on the first broadcast's first channel; later renders keep focus. */
    private var focusFirstBroadcast = true
    /**
     * Only the latest load may write state, because starting another cancels it.
     */
    private var loadJob: Job? = null
    private val rows = RowsAdapter()
    private val dayButtons = mutableListOf<Button>()
    private lateinit var filter: Button
    private lateinit var team: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repository = AppRepository.get(this)
        list = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@FootballActivity)
            itemAnimator = null
            adapter = rows
            clipToPadding = false
            setPadding(0, dp(8), 0, dp(32))
        }
        val controls = LinearLayout(this)
        val now = scheduleNowMs()
        // Example: offset 0 reads "Hoje · " plus its date, 1 reads "Amanhã · " plus its date, and
        // 2 and 3 use ProgrammeUiClock.dayLabel of that day's start.
        for (offset in 0 until DAYS) {
            val start = ProgrammeUiClock.dayWindow(now, offset).first
            val name = when (offset) {
                0 -> "Hoje · ${ProgrammeUiClock.dateLabel(start)}"
                1 -> "Amanhã · ${ProgrammeUiClock.dateLabel(start)}"
                else -> ProgrammeUiClock.dayLabel(start)
            }
            dayButtons += tvButton(name) { selectDay(offset) }.apply {
                tag = "football_day:$offset"
                isSelected = offset == dayOffset
            }
            controls.addView(dayButtons.last())
            controls.addGap(width = 8)
        }
        // updateTeamControls sets the text of both buttons. The team button stays hidden until a
        // profile is known.
        filter = tvButton("", TvIcon.FILTER) { toggleFavoriteOnly() }.apply { tag = "football_filter" }
        team = tvButton("", TvIcon.FOOTBALL) { chooseTeam() }.apply {
            tag = "football_team"
            visibility = View.GONE
        }
        controls.addGap(width = 16)
        controls.addView(filter)
        controls.addGap(width = 8)
        controls.addView(team)
        updateTeamControls()
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(BACKGROUND)
            setPadding(dp(40), dp(20), dp(40), 0)
            addView(tvButton("Voltar") { finish() }.apply { styleAsBackButton() }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
            addView(label("Futebol na TV", 28f, bold = true).apply {
                setTvIcon(TvIcon.FOOTBALL)
                setPadding(0, dp(12), 0, 0)
            })
            addView(label("Jogos da programação EPG nos canais da sua lista · horário de Brasília", 14f, MUTED))
            addGap(height = 12)
            addView(HorizontalScrollView(this@FootballActivity).apply {
                isHorizontalScrollBarEnabled = false
                addView(controls)
            })
            addView(list, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        }
        setContentView(root)
        // The first render shows only the loading message, before the profile or any page is read.
        render()
        lifecycleScope.launch {
            try {
                profileId = repository.load().activeProfileId
                // Preferences are read only with an active profile; otherwise the defaults remain.
                profileId?.let { preferences = repository.viewerPreferences(it) }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Without the profile the default team stays and it cannot be changed here.
                profileId = null
            }
            updateTeamControls()
            // load launches its own job, so the loop below starts without waiting for the first
            // page.
            load(append = false)
            // Keeps the broadcast states in step with the clock while the screen lives.
            while (isActive) {
                delay(ProgrammeUiClock.nextTickDelayMs(scheduleNowMs()))
                // Each tick re-renders. Every broadcast row's content includes its timing line, so
                // only rows whose state label changed are rebound.
                render()
            }
        }
    }

    /** Every key press counts as interaction, so a late render does not pull focus back. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) focusInteractionGeneration += 1
        return super.dispatchKeyEvent(event)
    }

    internal fun scheduleNowMs(): Long = System.currentTimeMillis()

    private fun selectDay(offset: Int) {
        // Reselecting the day already shown keeps what is loaded.
        if (offset == dayOffset) return
        dayOffset = offset
        dayButtons.forEachIndexed { index, button -> button.isSelected = index == offset }
        load(append = false)
    }

    private fun toggleFavoriteOnly() {
        // Both button labels and the list depend on the filter, so the controls update and loading
        // restarts from the first page.
        favoriteOnly = !favoriteOnly
        updateTeamControls()
        load(append = false)
    }

    private fun updateTeamControls() {
        filter.text = "Só ${preferences.favoriteTeam}"
        filter.isSelected = favoriteOnly
        team.text = "Time: ${preferences.favoriteTeam}"
        // The team is a preference of the active profile; without one there is nowhere to keep it.
        team.visibility = if (profileId != null) View.VISIBLE else View.GONE
    }

    /** The favourite team is the active profile's viewer preference, the one Início's row follows. */
    private fun chooseTeam() {
        // Without an active profile there is nowhere to save the team.
        val profile = profileId ?: return
        val name = EditText(this).apply {
            setText(preferences.favoriteTeam)
            tag = "football_team_name"
            setSingleLine()
        }
        AlertDialog.Builder(this).setTitle("Time do coração").setView(name)
            .setPositiveButton("Salvar") { _, _ ->
                lifecycleScope.launch {
                    try {
                        // The preferences are read back after saving, so the labels show what was
                        // actually stored.
                        repository.updateViewerPreferences(profile, preferences.copy(favoriteTeam = name.text.toString()))
                        preferences = repository.viewerPreferences(profile)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        // The team shown stays as it was; the next save tries again.
                        return@launch
                    }
                    updateTeamControls()
                    // The team drives both the filter and the favourite marker in each timing
                    // line, so the day reloads from its first page.
                    load(append = false)
                }
            }
            .setNegativeButton("Cancelar", null).show()
    }

    /** Loads the chosen day from its first page, or the next page after the ones shown. */
    private fun load(append: Boolean) {
        loadJob?.cancel()
        // A fresh load clears everything and shows the loading message at once, before any request
        // returns.
        if (!append) {
            broadcasts = emptyList()
            nextOffset = 0
            hasMore = false
            truncated = false
            message = "Carregando jogos…"
            render()
        }
        // Captured before the launch, so an append asks from the offset that was current when it
        // started.
        val offset = nextOffset
        loadJob = lifecycleScope.launch {
            var focusTag: String? = null
            try {
                val (start, end) = ProgrammeUiClock.dayWindow(scheduleNowMs(), dayOffset)
                val page = repository.footballBroadcasts(start, end, offset, PAGE_SIZE, favoriteOnly, preferences.favoriteTeam)
                // The store pages its candidates, and a candidate without a TV channel is left out,
                // so the next page starts after the whole page asked for.
                nextOffset = offset + PAGE_SIZE
                hasMore = page.hasMore
                // Truncation is sticky across appended pages.
                truncated = truncated || page.truncated
                // The first load and "Mais jogos" (whose button is gone) focus the first new broadcast.
                if (append || focusFirstBroadcast) focusTag = page.broadcasts.firstOrNull()?.let(::firstChannelTag)
                focusFirstBroadcast = false
                // A broadcast returned again by a later page keeps its first position and appears
                // only once.
                broadcasts = (broadcasts + page.broadcasts).distinctBy { it.id }
                // emptyMessage runs inside the try, so if reading the EPG status fails, the
                // read-error message shows instead.
                message = if (broadcasts.isNotEmpty()) null else emptyMessage()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // A failure drops the "Mais jogos" row; broadcasts already shown stay, with the
                // error message above them.
                hasMore = false
                message = "Não foi possível ler a programação. Tente novamente."
            }
            // A null focusTag lets render fall back to whichever view holds focus.
            render(focusTag)
        }
    }

    private suspend fun emptyMessage(): String = when {
        // An unconfigured guide is reported first, whatever the filter.
        !repository.epgRefreshStatus(scheduleNowMs()).guide.configured ->
            "Configure a programação EPG em Minha lista para ver os jogos."
        favoriteOnly -> "Nenhum jogo do ${preferences.favoriteTeam} na programação deste dia."
        else -> "Nenhum jogo de futebol na programação deste dia."
    }

    private fun render(focusTag: String? = null) {
        // An explicit tag wins over the tag of the currently focused view.
        val target = focusTag ?: root.findFocus()?.tag as? String
        val now = scheduleNowMs()
        rows.submit(buildList {
            message?.let { add(Row("message", it)) }
            for (broadcast in broadcasts) {
                val favorite = FootballSchedule.isFavorite(broadcast, preferences.favoriteTeam)
                // Each row is keyed by broadcast id. Its content includes the timing line, so a
                // changed state or favourite team rebinds the row.
                add(Row("broadcast:${broadcast.id}", listOf(broadcast, timing(broadcast, favorite, now))))
            }
            if (truncated) add(Row("truncated", null))
            // The content is the next offset, so this row rebinds after each page.
            if (hasMore) add(Row("more", nextOffset))
        })
        // The restore listener is given the generation current at this render.
        target?.let { list.addOnLayoutChangeListener(FootballFocusRestoreListener(focusInteractionGeneration, this, it)) }
    }

    /**
     * Matches the tag bindBroadcast gives the first channel's button.
     */
    private fun firstChannelTag(broadcast: FootballBroadcast) = channelTag(broadcast, broadcast.channels.first())

    private fun channelTag(broadcast: FootballBroadcast, channel: StreamItem) = "football_channel:${broadcast.id}:${channel.id}"

    /**
     * Example: a replay for the favourite team reads "Reprise", the state label, start–end, then
     * the team, joined by " · "; parts that do not apply are dropped.
     */
    private fun timing(broadcast: FootballBroadcast, favorite: Boolean, nowMs: Long): String = listOfNotNull(
        "Reprise".takeIf { broadcast.replay },
        ProgrammeUiClock.stateLabel(ProgrammeUiClock.state(broadcast.startMs, broadcast.endMs, nowMs)),
        "${ProgrammeUiClock.timeLabel(broadcast.startMs)}–${ProgrammeUiClock.timeLabel(broadcast.endMs)}",
        preferences.favoriteTeam.takeIf { favorite },
    ).joinToString(" · ")

    private fun openChannel(channel: StreamItem) {
        startActivity(Intent(this, DetailsActivity::class.java).putExtra("itemId", channel.id))
    }

    /** [content] is the row's list of the broadcast and its timing line. */
    private fun bindBroadcast(box: LinearLayout, content: List<*>) {
        // The content holds the broadcast and then its timing line, in the order render builds it.
        val broadcast = content[0] as FootballBroadcast
        box.background = round(SURFACE, dp(12).toFloat())
        box.setPadding(dp(16), dp(12), dp(16), dp(12))
        box.addView(label(content[1] as String, 13f, ACCENT, bold = true))
        box.addView(label(broadcast.title, 18f, bold = true).apply { maxLines = 2; ellipsize = TruncateAt.END })
        broadcast.description?.let { box.addView(label(it, 14f, MUTED).apply { maxLines = 2; ellipsize = TruncateAt.END }) }
        box.addGap(height = 8)
        val channels = LinearLayout(this)
        // One button per channel, each tagged by broadcast and channel so focus can be restored to
        // it.
        for (channel in broadcast.channels) {
            channels.addView(tvButton(channel.title, TvIcon.TV) { openChannel(channel) }.apply {
                tag = channelTag(broadcast, channel)
                contentDescription = "${broadcast.title}: ver ${channel.title}"
            })
            channels.addGap(width = 10)
        }
        box.addView(HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(channels) })
    }

    private inner class RowsAdapter : RecyclerView.Adapter<RowHolder>() {
        var rows: List<Row> = emptyList()
            private set

        fun submit(next: List<Row>) {
            val diff = DiffUtil.calculateDiff(FootballRowsDiffCallback(rows, next))
            rows = next
            diff.dispatchUpdatesTo(this)
        }

        override fun getItemCount() = rows.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(10) }
        })

        // Each bind rebuilds the row's views from the row's content.
        override fun onBindViewHolder(holder: RowHolder, position: Int) {
            val row = rows[position]
            // Holders are reused across message, truncation, more and broadcast rows, and
            // bindBroadcast sets a background and padding, so all of these are reset first.
            holder.box.removeAllViews()
            holder.box.background = null
            holder.box.setPadding(0, 0, 0, 0)
            // Pressing "Mais jogos" appends the next page. The row stays only while hasMore holds,
            // and load moves focus to the first new broadcast.
            when (row.key) {
                "message" -> holder.box.addView(label(row.content as String, 16f, MUTED).apply { setPadding(dp(4), dp(16), 0, 0) })
                "truncated" -> holder.box.addView(label("A programação deste dia é grande: alguns jogos ou canais podem ficar de fora.", 13f, MUTED))
                "more" -> holder.box.addView(tvButton("Mais jogos", TvIcon.CHEVRON_DOWN) { load(append = true) }.apply { tag = "football_more" },
                    LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
                else -> bindBroadcast(holder.box, row.content as List<*>)
            }
        }
    }

    private class RowHolder(val box: LinearLayout) : RecyclerView.ViewHolder(box)

    private companion object {
        /** The saved guide keeps three days ahead (CatalogStore's EPG window): today and three more. */
        const val DAYS = 4
        /**
         * The number of broadcasts asked for per page, and also the step by which nextOffset
         * advances.
         */
        const val PAGE_SIZE = 20
    }
}
