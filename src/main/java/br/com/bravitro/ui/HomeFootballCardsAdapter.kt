/*
 * Shows one focusable card per football broadcast of a Home row and keeps the card texts current
 * without rebuilding views. onCreateViewHolder builds each card in code, and onBindViewHolder
 * attaches an entry and records the holder in a set of bound holders. replace() and tick() walk
 * that set to rewrite texts in place, and onViewRecycled takes holders out of it. replace() falls
 * back to a full dataset change only when the ordered broadcast ids differ.
 */
package br.com.bravitro.ui

import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * Stable ids per broadcast: one card for each football broadcast of the row.
 * Bind only refreshes the card texts — views are not re-created during refresh.
 */
internal class HomeFootballCardsAdapter(
    private var data: HomeFootballRow,
    private val now: () -> Long,
    private val onFocus: (String?) -> Unit,
    private val onOpen: (HomeFootballEntry) -> Unit
) : RecyclerView.Adapter<HomeFootballCardsAdapter.Holder>() {

    /**
     * Gives each broadcast id a Long the first time it is asked for. Entries are never removed, so
     * an id that leaves the row and comes back keeps its number.
     */
    private val ids = LinkedHashMap<String, Long>()
    private var nextId = 0L
    /**
     * Holders that currently show an entry. A set ignores a holder that is bound again.
     */
    private val bound = LinkedHashSet<Holder>()

    init {
        setHasStableIds(true)
    }

    override fun getItemCount(): Int = data.entries.size

    /**
     * Ids "a" then "b" get 1 and 2, and "a" returns 1 on every later call.
     */
    override fun getItemId(position: Int): Long =
        ids.getOrPut(data.entries[position].broadcast.id) { ++nextId }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val context = parent.context
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(context.dp(16), context.dp(14), context.dp(16), context.dp(12))
            background = focusBackground()
            isFocusable = true
            isFocusableInTouchMode = true
            // Every card has the same fixed size of 350 by 190 dp.
            layoutParams = RecyclerView.LayoutParams(context.dp(350), context.dp(190)).apply {
                marginEnd = context.dp(14)
            }
        }
        val phase = context.label("", 12f, ACCENT, bold = true).apply {
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        phase.setTvIcon(TvIcon.FOOTBALL, 16)
        val title = context.label("", 18f, Color.WHITE, bold = true).apply {
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        val time = context.label("", 13f, ACCENT, bold = false).apply {
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        val channels = context.label("", 12f, MUTED, bold = false).apply {
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        card.addView(phase)
        card.addGap(height = 9)
        // The title gets a fixed 48 dp height, and the channels line takes the remaining height
        // through weight 1.
        card.addView(title, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, context.dp(48)))
        card.addGap(height = 7)
        card.addView(time)
        card.addGap(height = 5)
        card.addView(channels, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        val action = context.label("Ver transmissão", 13f, ACCENT, bold = true)
        action.setTvIcon(TvIcon.CHEVRON_RIGHT, 14)
        action.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        card.addView(action)
        return Holder(card, phase, title, time, channels)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        bound.add(holder)
        val entry = data.entries[position]
        holder.entry = entry
        holder.itemView.tag = entry.broadcast.id
        bindText(holder)
        // The listener captures the entry at bind time, so focus reports that id. The click
        // handler reads holder.entry when clicked.
        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            holder.title.setTextColor(if (hasFocus) ACCENT else Color.WHITE)
            if (hasFocus) onFocus(entry.broadcast.id)
        }
        holder.itemView.setOnClickListener { holder.entry?.let { onOpen(it) } }
    }

    /**
     * Compares the ordered id lists. Old [a, b] against new [b, a] differs and triggers a full
     * notify. An equal list only rebinds texts on bound holders, which keeps views and focus.
     */
    fun replace(value: HomeFootballRow) {
        val oldIds = data.entries.map { it.broadcast.id }
        val newIds = value.entries.map { it.broadcast.id }
        val sameIds = oldIds == newIds
        data = value
        if (!sameIds) {
            notifyDataSetChanged()
            return
        }
        bound.forEach { holder ->
            holder.entry = value.entries.firstOrNull {
                it.broadcast.id == holder.entry?.broadcast?.id
            }
            bindText(holder)
        }
    }

    /**
     * Rewrites the texts with a fresh now(), so the state label can change over time; the caller
     * decides how often.
     */
    fun tick() {
        bound.forEach { bindText(it) }
    }

    private fun bindText(holder: Holder) {
        // A recycled holder has a null entry and is skipped.
        val entry = holder.entry ?: return
        val broadcast = entry.broadcast
        holder.phase.text = HomeFootball.stateLabel(entry, now())
        holder.title.text = broadcast.title
        holder.time.text = HomeFootball.timeLabel(entry)
        // Channels A, B, C and D give "A · B · +2 canais".
        holder.channels.text = broadcast.channels
            .take(2).joinToString(" · ") { it.title } +
            (if (broadcast.channels.size > 2) " · +${broadcast.channels.size - 2} canais" else "")
        // Built from the view texts set just above, so it must stay after them.
        holder.itemView.contentDescription = "${broadcast.title}. " +
            "${holder.phase.text}. ${holder.time.text}. ${holder.channels.text}. Ver transmissão."
    }

    override fun onViewRecycled(holder: Holder) {
        bound.remove(holder)
        // A null entry makes later bindText calls and clicks do nothing for this holder.
        holder.entry = null
        super.onViewRecycled(holder)
    }

    class Holder(
        view: View,
        val phase: TextView,
        val title: TextView,
        val time: TextView,
        val channels: TextView
    ) : RecyclerView.ViewHolder(view) {
        var entry: HomeFootballEntry? = null
    }
}
