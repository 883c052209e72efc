/*
 * Shows a dialog over the player that lists channels one page at a time, with a guide pane beside
 * the list for whichever channel row has focus. show() builds the layout and loads the first page.
 * loadPage fetches a page around the current item and rebuilds the list adapter. Each row's focus
 * calls loadGuide, which fetches programmes after a short delay, and a clock loop re-runs it on
 * every tick. A counter of key presses stops a late page load from moving focus after the viewer
 * has started browsing. The three jobs are cancelled through the cleanup lambda handed to present.
 */
package br.com.bravitro.player

import android.app.AlertDialog
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.bravitro.data.AppRepository
import br.com.bravitro.data.StreamItem
import br.com.bravitro.ui.ACCENT
import br.com.bravitro.ui.MUTED
import br.com.bravitro.ui.ProgrammeUiClock
import br.com.bravitro.ui.TvIcon
import br.com.bravitro.ui.dp
import br.com.bravitro.ui.label
import br.com.bravitro.ui.tvButton
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class PlayerChannelsPanel(
    private val activity: ComponentActivity,
    private val repository: AppRepository,
    private val currentItemId: () -> String?,
    private val onSelect: (String) -> Unit,
    private val present: (AlertDialog, () -> Unit) -> Unit,
) {
    companion object {
        /**
         * Sets how many rows each page holds and how far the Anterior and Próxima buttons shift
         * the offset.
         */
        private const val PAGE_SIZE = 40
    }

    private val list: RecyclerView = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(activity)
        itemAnimator = null
        clipToPadding = false
        setPadding(0, activity.dp(4), activity.dp(10), activity.dp(4))
        tag = "player_channels_list"
    }
    private val count: TextView = activity.label("Carregando canais…", 13f, MUTED).apply {
        tag = "player_channels_page"
    }
    private val guide = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(activity.dp(16), 0, 0, 0)
    }
    private val previous = activity.tvButton("Anterior", TvIcon.CHEVRON_LEFT) {
        // Passes the offset shifted back by one page. The repository decides the offset it
        // actually returns, and offset is then taken from that page.
        loadPage(offset - PAGE_SIZE)
    }.apply { tag = "player_channels_previous" }
    private val next = activity.tvButton("Próxima", TvIcon.CHEVRON_RIGHT) {
        loadPage(offset + PAGE_SIZE)
    }.apply { tag = "player_channels_next" }
    private val close = activity.tvButton("Fechar", TvIcon.CLOSE) { dialog.dismiss() }
        .apply { tag = "player_channels_close" }
    /**
     * Assigned only in show(). The button lambdas, loadPage and loadGuide all read it, so none of
     * them may run before show().
     */
    private lateinit var dialog: AlertDialog
    /**
     * The offset and total are copied from the last successful page. The paging buttons and the
     * row labels are computed from these values.
     */
    private var offset = 0
    private var total = 0
    /**
     * Records the channel that the guide should show. loadGuide sets it before its delay, so a
     * slower request for an earlier row can see that it is out of date.
     */
    private var focusedChannel: StreamItem? = null
    private var pageJob: Job? = null
    private var guideJob: Job? = null
    private var clockJob: Job? = null
    /**
     * Increases by one on each key-down while the dialog is open. loadPage records its value so
     * that focusSelected can tell whether the viewer has pressed a key since then.
     */
    private var interaction: Long = 0L

    fun show() {
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(activity.dp(22), activity.dp(16), activity.dp(22), activity.dp(16))
            setBackgroundColor(Color.rgb(12, 21, 29))
        }
        root.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(activity.label("Canais e programação", 24f, bold = true), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(close, LinearLayout.LayoutParams(activity.dp(112), activity.dp(48)))
        })
        root.addView(activity.label("Use as setas para consultar. OK abre o canal escolhido.", 13f, MUTED).apply {
            setPadding(0, activity.dp(6), 0, activity.dp(8))
        })
        root.addView(LinearLayout(activity).apply {
            addView(list, LinearLayout.LayoutParams(0, MATCH_PARENT, 1.05f))
            addView(guide, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f))
        }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        root.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(count, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(previous, LinearLayout.LayoutParams(activity.dp(120), activity.dp(48)).apply {
                marginEnd = activity.dp(8)
            })
            addView(next, LinearLayout.LayoutParams(activity.dp(120), activity.dp(48)))
        })
        dialog = AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setView(root)
            .create()
        dialog.setOnKeyListener { _, _, event ->
            // Key presses count as user activity so a late page load does not
            // move focus while the viewer is browsing.
            if (event.action == KeyEvent.ACTION_DOWN) interaction += 1L
            // Returning false leaves the key unconsumed, so focus movement and OK still reach the
            // views.
            false
        }
        // The lambda given to present cancels all three jobs, so no load or tick keeps running in
        // lifecycleScope for this panel.
        present(dialog) {
            pageJob?.cancel()
            guideJob?.cancel()
            clockJob?.cancel()
        }
        // Each dimension is the smaller of a fixed size and the screen less 32dp. For example, on
        // a 1920px-wide screen at density 1.5, 860dp is 1290px and 1920 − 48 is 1872, so the width
        // is 1290px.
        dialog.window?.setLayout(
            minOf(activity.dp(860), activity.resources.displayMetrics.widthPixels - activity.dp(32)),
            minOf(activity.dp(440), activity.resources.displayMetrics.heightPixels - activity.dp(32)),
        )
        // Focus starts on Fechar, so a key press has a target while the first page is still
        // loading.
        close.requestFocus()
        // A null offset lets the repository choose which page holds the current item.
        loadPage(null)
        clockJob = activity.lifecycleScope.launch {
            // The loop ends once the dialog is no longer showing. On each tick it reloads the
            // guide for the focused channel so the programme states stay current.
            while (isActive && dialog.isShowing) {
                delay(ProgrammeUiClock.TICK_INTERVAL_MS)
                focusedChannel?.let(::loadGuide)
            }
        }
    }

    private fun loadPage(requestedOffset: Int?) {
        pageJob?.cancel()
        // If there is no current item, nothing is requested. The previous job has already been
        // cancelled, and the buttons and count keep whatever they showed before.
        val selectedId = currentItemId() ?: return
        val openedAt = interaction
        previous.isEnabled = false
        next.isEnabled = false
        count.text = "Carregando canais…"
        pageJob = activity.lifecycleScope.launch {
            try {
                val page = repository.channelPageForItem(selectedId, requestedOffset, PAGE_SIZE)
                // A page that arrives after the dialog is dismissed is dropped without touching
                // any view.
                if (!dialog.isShowing) return@launch
                offset = page.offset
                total = page.total
                // For example, offset 40 with 40 items and a total of 95 shows "41–80 de 95".
                // Próxima stays enabled because 80 < 95.
                count.text = if (page.items.isEmpty()) "Nenhum canal disponível"
                else "${offset + 1}–${offset + page.items.size} de $total"
                previous.isEnabled = offset > 0
                next.isEnabled = offset + page.items.size < total
                list.adapter = ChannelsAdapter(page.items)
                // indexOfFirst gives −1 when the current item is not on this page. The value is
                // coerced to 0, so the first row gets the guide and the focus.
                val selectedIndex = page.items.indexOfFirst { it.id == selectedId }.coerceAtLeast(0)
                (list.layoutManager as LinearLayoutManager)
                    .scrollToPositionWithOffset(selectedIndex, 0)
                if (page.items.isEmpty()) {
                    guide.removeAllViews()
                    guide.addView(activity.label(
                        "Este canal não está na lista atual. Volte à TV para escolher um conteúdo disponível.",
                        16f,
                        MUTED,
                    ))
                } else {
                    loadGuide(page.items[selectedIndex])
                    // Posting the call lets the new adapter lay out its rows before focus is
                    // requested. After this post, focusSelected makes up to three more attempts.
                    list.post { focusSelected(openedAt, selectedIndex, attemptsLeft = 3) }
                }
            } catch (e: CancellationException) {
                // The exception is rethrown so that cancelling the job on a new page request or on
                // dismissal is not shown as an error.
                throw e
            } catch (e: Exception) {
                // On failure, both paging buttons are disabled, so the only way out is Fechar.
                count.text = "Não foi possível consultar os canais. Feche e tente novamente."
                previous.isEnabled = false
                next.isEnabled = false
            }
        }
    }

    private fun focusSelected(openedAt: Long, position: Int, attemptsLeft: Int) {
        // Give up once the viewer has pressed a key since the page was requested.
        if (!dialog.isShowing || openedAt != interaction) return
        // The row is null if it has not been laid out yet, or if it is off-screen after the
        // scroll.
        val row = list.findViewHolderForAdapterPosition(position)?.itemView
        if (row == null && attemptsLeft > 0) {
            // Each retry waits for the next animation frame. When attempts run out and the row is
            // still missing, focus stays where it is.
            list.postOnAnimation { focusSelected(openedAt, position, attemptsLeft - 1) }
        } else row?.requestFocus()
    }

    private fun loadGuide(channel: StreamItem) {
        // This is set before the delay, so fast focus changes overwrite it. The check after the
        // fetch discards results for any channel that is no longer focused.
        focusedChannel = channel
        guideJob?.cancel()
        guideJob = activity.lifecycleScope.launch {
            try {
                // A short settle period avoids a guide query for every row while
                // focus moves quickly through the list.
                delay(80)
                val now = System.currentTimeMillis()
                val programmes = repository.epgProgrammes(channel.id, now)
                val summary = repository.epgRefreshStatus(now)
                // The result is discarded if the dialog has closed or focus has moved to another
                // channel while the queries ran.
                if (!dialog.isShowing || focusedChannel?.id != channel.id) return@launch
                guide.removeAllViews()
                guide.addView(activity.label(channel.title, 20f, bold = true).apply {
                    maxLines = 2
                    ellipsize = TextUtils.TruncateAt.END
                })
                guide.addView(activity.label("Programação · Brasília", 13f, ACCENT).apply {
                    setPadding(0, activity.dp(8), 0, activity.dp(6))
                })
                // At most the first two programmes returned are shown. Each one gets a line with
                // its state and time range, then its title.
                programmes.take(2).forEach { programme ->
                    val state = ProgrammeUiClock.state(programme.startMs, programme.endMs, now)
                    val timing = "${ProgrammeUiClock.stateLabel(state)} · " +
                        "${ProgrammeUiClock.timeLabel(programme.startMs)}–" +
                        ProgrammeUiClock.timeLabel(programme.endMs)
                    guide.addView(activity.label(timing, 13f, ACCENT))
                    guide.addView(activity.label(programme.title, 17f, bold = true).apply {
                        maxLines = 2
                        ellipsize = TextUtils.TruncateAt.END
                        setPadding(0, activity.dp(4), 0, activity.dp(14))
                    })
                }
                if (programmes.isEmpty()) {
                    // The empty-guide message depends on whether a guide is configured at all. If
                    // it is, the saved guide has no times for this channel. If it is not, the
                    // viewer is told where to add one.
                    guide.addView(activity.label(if (summary.guide.configured) {
                        "Este canal não tem horários disponíveis no guia salvo. A fonte pode estar incompleta."
                    } else "Adicione a programação em Minha lista → Programação EPG.", 15f, MUTED))
                }
                guide.addView(activity.label(ProgrammeUiClock.guideSummary(summary, now), 12f, MUTED).apply {
                    maxLines = 3
                    ellipsize = TextUtils.TruncateAt.END
                    setPadding(0, activity.dp(6), 0, 0)
                })
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Errors change the pane only while the dialog is still open. The list stays
                // usable, so the channel can still be opened.
                if (dialog.isShowing) {
                    guide.removeAllViews()
                    guide.addView(activity.label(
                        "Programação indisponível no momento. Você pode escolher o canal.",
                        16f,
                        MUTED,
                    ))
                }
            }
        }
    }

    /**
     * Builds one focusable button per channel on the current page. A new adapter is created for
     * each page, so channels never changes after construction.
     */
    private inner class ChannelsAdapter(
        private val channels: List<StreamItem>,
    ) : RecyclerView.Adapter<Holder>() {
        override fun getItemCount(): Int = channels.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            // The empty click handler is replaced in onBindViewHolder, so every recycled button
            // gets the listener for its current channel.
            val button = activity.tvButton("") {}.apply {
                gravity = Gravity.CENTER_VERTICAL
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                textSize = 16f
                layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, activity.dp(48)).apply {
                    bottomMargin = activity.dp(6)
                }
            }
            return Holder(button)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val channel = channels[position]
            val button = holder.itemView as Button
            button.text = channel.title
            button.tag = "player_channel:${channel.id}"
            // Only the channel that is currently playing is marked selected, and its spoken
            // description says so.
            button.isSelected = channel.id == currentItemId()
            button.contentDescription = channel.title +
                if (button.isSelected) ". Canal em reprodução" else ". Abrir canal"
            button.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) loadGuide(channel)
            }
            button.setOnClickListener {
                // The dialog is dismissed before onSelect runs, which also triggers the cleanup
                // lambda passed to present.
                dialog.dismiss()
                onSelect(channel.id)
            }
            // Up from the first row goes to Fechar. Down from the last row goes to Próxima if it
            // was enabled when the row was bound, otherwise to Fechar.
            button.nextFocusUpId = if (position == 0) close.id else View.NO_ID
            button.nextFocusDownId = if (position == channels.lastIndex) {
                if (next.isEnabled) next.id else close.id
            } else View.NO_ID
        }
    }

    private class Holder(view: View) : RecyclerView.ViewHolder(view)
}
