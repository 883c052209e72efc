/*
 * Builds the home catalog screen as a vertical list whose rows render as a hero banner, an
 * empty-state message, a football guide rail or a horizontal rail of content cards, chosen per row
 * from which fields are set. Each rail and football row holds its own horizontal RecyclerView, and
 * its scroll state is written into the caller's rowStates map under the row key on rebind, recycle
 * or captureStates, then restored on the next bind. CardsAdapter turns each StreamItem into a
 * focusable card, merging favorites, watched, progress and durations into one badge, hint,
 * accessibility text and progress bar. updateFootball edits the row list in place and sends a
 * "guide" payload so the football row can refresh its cards without a full rebind, while
 * tickFootball reaches only football rails that are on screen.
 */
package br.com.bravitro.ui

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Parcelable
import android.text.TextUtils.TruncateAt
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.bravitro.data.ContentKind
import br.com.bravitro.data.PlaybackRules
import br.com.bravitro.data.SeriesIdentity
import br.com.bravitro.data.StreamItem
import coil.load

/**
 * rowStates is shared with the caller and written by the holders here, so saved scroll positions
 * outlive this adapter. bottomNavigationId becomes the down-focus target of the last row's cards,
 * and now is passed through to the football cards.
 */
internal class CatalogAdapter(
    rows: List<CatalogRow>,
    private val demo: Boolean,
    private val favorites: Set<String>,
    private val progress: Map<String, Long>,
    private val rowStates: MutableMap<String, Parcelable>,
    private val onFocus: (String, String) -> Unit,
    private val onOpen: (StreamItem) -> Unit,
    private val onImport: () -> Unit,
    private val bottomNavigationId: Int = View.NO_ID,
    private val watched: Set<String> = emptySet(),
    private val durations: Map<String, Long> = emptyMap(),
    private val onEmptyAction: (() -> Unit)? = null,
    private val onFootballOpen: ((HomeFootballEntry) -> Unit)? = null,
    private val now: () -> Long = System::currentTimeMillis
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The constructor list is copied so updateFootball can insert and remove rows without touching
     * the caller's list, and currentRows exposes that live copy.
     */
    private val rows = rows.toMutableList()
    val currentRows: List<CatalogRow>
        get() = rows

    override fun getItemCount() = rows.size
    /**
     * Branch order sets priority: a row with football data is type 3 even if hero or message is
     * also set, and hero beats message. For example, a row with hero true and a non-null message
     * binds as a hero.
     */
    override fun getItemViewType(position: Int) = when {
        rows[position].football != null -> 3
        rows[position].hero -> 1
        rows[position].message != null -> 2
        else -> 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        return when (viewType) {
            // The hero holder gets its layout params and contents at bind time, because every bind
            // rebuilds it.
            1 -> HeroHolder(FrameLayout(context))
            2 -> EmptyHolder(LinearLayout(context).apply {
                layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                orientation = LinearLayout.VERTICAL
                setPadding(context.dp(8), context.dp(24), context.dp(8), context.dp(24))
            })
            3 -> {
                val box = LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    clipChildren = false
                    clipToPadding = false
                }
                val title = context.label("", 20f, bold = true).apply {
                    setPadding(context.dp(4), context.dp(12), 0, context.dp(4))
                    maxLines = 1
                    ellipsize = TruncateAt.END
                }
                val summary = context.label("", 12f, MUTED).apply {
                    tag = "home_football_summary"
                    maxLines = 2
                    setPadding(context.dp(4), 0, 0, context.dp(8))
                }
                val rail = RecyclerView(context).apply {
                    layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
                    itemAnimator = null
                    clipChildren = false
                    clipToPadding = false
                    setPadding(context.dp(4), context.dp(4), context.dp(4), context.dp(8))
                }
                box.addView(title)
                box.addView(summary)
                // The football rail has a fixed 204dp height and no setHasFixedSize, unlike the
                // content rail, whose height is reset on every bind.
                box.addView(rail, LinearLayout.LayoutParams(MATCH_PARENT, context.dp(204)))
                FootballHolder(box, title, summary, rail)
            }
            else -> {
                val box = LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    clipChildren = false
                    clipToPadding = false
                }
                val title = context.label("", 20f, bold = true).apply { setPadding(context.dp(4), context.dp(12), 0, context.dp(8)) }
                val rail = RecyclerView(context).apply {
                    layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
                    setHasFixedSize(true)
                    itemAnimator = null
                    clipToPadding = false
                    clipChildren = false
                    setPadding(context.dp(4), context.dp(4), context.dp(4), context.dp(8))
                    // FOCUS_AFTER_DESCENDANTS lets D-pad focus go to the cards inside the rail
                    // before the rail itself.
                    descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
                }
                box.addView(title)
                box.addView(rail, LinearLayout.LayoutParams(MATCH_PARENT, context.dp(182)))
                RailHolder(box, title, rail)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        val context = holder.itemView.context
        if (holder is FootballHolder) {
            // A reused holder still carries the previous row's key, so its scroll state is saved
            // under that old key before the key is replaced. Reversing these two lines would store
            // the old row's position under the new row.
            holder.save()
            holder.key = row.key
            // View type 3 is only given to rows with non-null football data, so this holds as long
            // as the row at this position has not changed since getItemViewType.
            val data = requireNotNull(row.football)
            holder.title.text = row.title
            holder.summary.text = data.note
            // Card focus reports only non-null ids under this row's key, and opening a card does
            // nothing when no onFootballOpen callback was given.
            holder.rail.adapter = HomeFootballCardsAdapter(data, now, { id -> id?.let { onFocus(row.key, it) } }, { onFootballOpen?.invoke(it) })
            // State is restored after the new adapter is attached so the layout manager applies it
            // to this row's cards.
            rowStates[row.key]?.let { holder.rail.layoutManager?.onRestoreInstanceState(it) }
            return
        }
        if (holder is RailHolder) {
            holder.save()
            holder.key = row.key
            holder.title.text = row.title
            // Rails without live channels show taller poster cards.
            val vertical = row.items.isNotEmpty() && row.items.all { it.kind != ContentKind.TV }
            // This uses the same rule as CardsAdapter.portrait, and the two must stay in step.
            // Portrait cards are 228dp tall and need 244dp, while a mixed or TV-only rail has
            // 176dp cards in 184dp.
            holder.rail.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, context.dp(if (vertical) 244 else 184))
            holder.rail.adapter = CardsAdapter(
                row, demo, favorites, watched, progress, durations, onFocus, onOpen,
                nextDownId = if (position == rows.lastIndex) bottomNavigationId else View.NO_ID
            )
            // With no saved state the rail jumps back to its first card, so a reused rail does not
            // keep the offset of the row it showed before.
            rowStates[row.key]?.let { holder.rail.layoutManager?.onRestoreInstanceState(it) }
                ?: (holder.rail.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(0, 0)
        } else if (holder is EmptyHolder) {
            // Empty-state contents are rebuilt from scratch on every bind because the holder may
            // be reused for a different message row.
            holder.box.removeAllViews()
            holder.box.addView(context.label("", 28f, ACCENT).apply {
                // The key "empty-catalog" selects the library icon and, further down, the import
                // button. Every other message row gets the search icon and no import button.
                setTvIcon(if (row.key == "empty-catalog") TvIcon.LIBRARY else TvIcon.SEARCH, 32)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            })
            holder.box.addGap(height = 10)
            holder.box.addView(context.label(row.title, 24f, bold = true))
            holder.box.addGap(height = 12)
            holder.box.addView(context.label(row.message.orEmpty(), 17f, MUTED))
            // The action button needs both a label on the row and an adapter-level callback, and
            // either one missing hides it.
            if (row.emptyActionLabel != null && onEmptyAction != null) {
                holder.box.addGap(height = 18)
                holder.box.addView(context.tvButton(row.emptyActionLabel, TvIcon.REFRESH, onEmptyAction).apply {
                    tag = "catalog_empty_action"
                }, LinearLayout.LayoutParams(context.dp(280), context.dp(48)))
            }
            if (row.key == "empty-catalog") {
                holder.box.addGap(height = 20)
                holder.box.addView(context.tvButton("Adicionar minha lista", TvIcon.UPLOAD, onImport), LinearLayout.LayoutParams(context.dp(240), context.dp(48)))
            }
        } else if (holder is HeroHolder) {
            // The hero is rebuilt on every bind, with its size, background and clipping set again
            // each time.
            holder.box.removeAllViews()
            holder.box.layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, context.dp(250)).apply { bottomMargin = context.dp(8) }
            holder.box.background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(Color.rgb(20, 43, 52), Color.rgb(16, 26, 38), BACKGROUND)).apply { cornerRadius = context.dp(16).toFloat() }
            holder.box.clipToOutline = true
            // The first item is featured. When the row is empty, featured is null and the texts
            // and button below fall back to their defaults.
            val featured = row.items.firstOrNull()
            val art = ImageView(context).apply {
                scaleType = if (featured?.kind == ContentKind.TV) ImageView.ScaleType.CENTER_INSIDE else ImageView.ScaleType.CENTER_CROP
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            holder.box.addView(art, FrameLayout.LayoutParams(context.dp(370), MATCH_PARENT, Gravity.END))
            art.load(featured?.logo) { size(740, 460); crossfade(true) }
            val scrim = View(context).apply { background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(0xff10232c.toInt(), 0xff0f1d27.toInt(), 0x40101d27)) }
            holder.box.addView(scrim, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            holder.box.addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(context.dp(28), context.dp(20), context.dp(28), context.dp(18))
                // Demo mode overrides the kind-based kicker, and a null featured item gets the
                // channel wording.
                val kicker = if (demo) "DESCUBRA A MINHA TV · DEMONSTRAÇÃO" else when (featured?.kind) {
                    ContentKind.MOVIE -> "FILME EM DESTAQUE"
                    ContentKind.SERIES -> "SÉRIE EM DESTAQUE"
                    else -> "SEU CANAL EM DESTAQUE"
                }
                addView(context.label(kicker, 12f, ACCENT, bold = true))
                addGap(height = 10)
                addView(context.label(featured?.title ?: "Seu próximo play começa aqui.", 30f, bold = true).apply {
                    maxLines = 2
                    ellipsize = TruncateAt.END
                })
                addGap(height = 8)
                // A non-blank description is shown first, then the item's group, and an empty
                // string when nothing is featured.
                addView(context.label(featured?.description?.takeIf { it.isNotBlank() } ?: featured?.group.orEmpty(), 16f, MUTED).apply {
                    maxLines = 2
                    ellipsize = TruncateAt.END
                })
                addGap(height = 12)
                // The button opens the featured item, or starts the import when there is none. Its
                // focus is reported only when an item exists.
                addView(context.tvButton("Ver detalhes", TvIcon.INFO) { featured?.let(onOpen) ?: onImport() }.apply {
                    setOnFocusChangeListener { _, focused -> if (focused && featured != null) onFocus(row.key, featured.id) }
                }, LinearLayout.LayoutParams(context.dp(180), context.dp(48)))
            }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT).apply { marginEnd = context.dp(210) })
        }
    }

    /**
     * For a football row that receives the "guide" payload, only the texts are updated and the new
     * data goes to the existing card adapter, so the rail keeps its adapter and scroll. Every
     * other case falls through to the full bind.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (holder is FootballHolder && payloads.contains("guide")) {
            // If the row has lost its football data, the payload bind leaves the holder unchanged.
            val data = rows[position].football ?: return
            holder.title.text = rows[position].title
            holder.summary.text = data.note
            (holder.rail.adapter as? HomeFootballCardsAdapter)?.replace(data)
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    /**
     * There are four cases. Row present with a value is replaced and notified with the "guide"
     * payload. Row present with null is removed. Row absent with a value is inserted. Row absent
     * with null changes nothing.
     */
    fun updateFootball(value: HomeFootballRow?) {
        val index = rows.indexOfFirst { it.key == "home-football" }
        if (index >= 0 && value != null) {
            rows[index] = CatalogRow("home-football", "${value.team} na sua TV", emptyList(), football = value)
            notifyItemChanged(index, "guide")
        } else if (index >= 0) {
            rows.removeAt(index)
            notifyItemRemoved(index)
        } else if (value != null) {
            // Keep the "continue watching" row on top when present.
            val offset = if (rows.firstOrNull()?.key?.startsWith("continue:") == true) 1 else 0
            rows.add(offset, CatalogRow("home-football", "${value.team} na sua TV", emptyList(), football = value))
            notifyItemInserted(offset)
        }
    }

    /**
     * Only attached children are visited, so football rows off screen are not ticked until they
     * are bound again.
     */
    fun tickFootball(recycler: RecyclerView) {
        for (index in 0 until recycler.childCount) (recycler.getChildViewHolder(recycler.getChildAt(index)) as? FootballHolder)?.rail?.adapter?.let { (it as? HomeFootballCardsAdapter)?.tick() }
    }

    /**
     * Rows still on screen are not recycled, so onViewRecycled would not save them; this writes
     * their rail positions into rowStates on demand.
     */
    fun captureStates(recycler: RecyclerView) {
        for (index in 0 until recycler.childCount) {
            when (val holder = recycler.getChildViewHolder(recycler.getChildAt(index))) {
                is RailHolder -> holder.save()
                is FootballHolder -> holder.save()
            }
        }
    }

    /**
     * The rail position is stored before the holder goes back to the pool, so the row can be
     * restored when it scrolls back in.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        when (holder) {
            is RailHolder -> holder.save()
            is FootballHolder -> holder.save()
        }
        super.onViewRecycled(holder)
    }

    /**
     * The holder is inner so save can write to the adapter's rowStates.
     */
    private inner class RailHolder(
        view: View,
        val title: TextView,
        val rail: RecyclerView
    ) : RecyclerView.ViewHolder(view) {
        /**
         * An empty key means the holder has never been bound, and save skips it so nothing is
         * stored under an empty key.
         */
        var key = ""
        fun save() {
            if (key.isNotEmpty()) {
                val state = rail.layoutManager?.onSaveInstanceState()
                if (state != null) rowStates[key] = state
            }
        }
    }

    /**
     * This repeats RailHolder's save logic for the football rail, using the same rowStates map and
     * keying rule.
     */
    private inner class FootballHolder(
        view: View,
        val title: TextView,
        val summary: TextView,
        val rail: RecyclerView
    ) : RecyclerView.ViewHolder(view) {
        var key = ""
        fun save() {
            if (key.isNotEmpty()) {
                val state = rail.layoutManager?.onSaveInstanceState()
                if (state != null) rowStates[key] = state
            }
        }
    }

    private class HeroHolder(val box: FrameLayout) : RecyclerView.ViewHolder(box)
    private class EmptyHolder(val box: LinearLayout) : RecyclerView.ViewHolder(box)

    /**
     * One adapter is created per bind of a rail, and it holds that row and the state sets as they
     * were at creation.
     */
    private class CardsAdapter(
        val row: CatalogRow,
        val demo: Boolean,
        val favorites: Set<String>,
        val watched: Set<String>,
        val progress: Map<String, Long>,
        val durations: Map<String, Long>,
        val onFocus: (String, String) -> Unit,
        val onOpen: (StreamItem) -> Unit,
        val nextDownId: Int
    ) : RecyclerView.Adapter<CardHolder>() {
        /**
         * Portrait layout needs at least one item and no TV items, so an empty row counts as
         * landscape.
         */
        private val portrait = row.items.isNotEmpty() && row.items.all { it.kind != ContentKind.TV }
        override fun getItemCount() = row.items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardHolder {
            val context = parent.context
            val card = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(context.dp(4), context.dp(4), context.dp(4), context.dp(4))
                // Portrait cards are 164x228dp and landscape cards 232x176dp, each with a 14dp gap
                // to the right.
                layoutParams = RecyclerView.LayoutParams(context.dp(if (portrait) 164 else 232), context.dp(if (portrait) 228 else 176)).apply { rightMargin = context.dp(14) }
                background = focusBackground()
                isFocusable = true
                isFocusableInTouchMode = true
                clipChildren = false
            }
            // Initials and the fallback label are added before the image, so they sit beneath it
            // and stay visible until a loaded image covers the inset area.
            val art = FrameLayout(context).apply { clipToOutline = true }
            val initials = context.label("", 35f, 0xff81b1b9.toInt(), bold = true).apply { gravity = Gravity.CENTER }
            val image = ImageView(context).apply {
                scaleType = if (portrait) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.CENTER_INSIDE
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            val fallback = context.label("Sem imagem", 11f, MUTED).apply {
                gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                setPadding(0, 0, 0, context.dp(10))
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            val type = context.label("", 10f, Color.WHITE, bold = true).apply {
                setPadding(context.dp(6), context.dp(3), context.dp(6), context.dp(3))
                background = round(0xc8090d12.toInt(), 8f)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            art.addView(initials, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            art.addView(fallback, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            art.addView(image, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT).apply { setMargins(context.dp(14), context.dp(8), context.dp(14), context.dp(8)) })
            art.addView(type, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.END or Gravity.TOP).apply { setMargins(0, context.dp(6), context.dp(6), 0) })

            val title = context.label("", 15f, bold = true).apply {
                maxLines = if (portrait) 2 else 1
                ellipsize = TruncateAt.END
                setPadding(context.dp(8), context.dp(7), context.dp(6), 0)
            }
            val hint = context.label("", 12f, MUTED).apply {
                maxLines = 1
                ellipsize = TruncateAt.END
                setPadding(context.dp(8), context.dp(3), context.dp(6), 0)
            }
            // A maximum of 1000 gives per-mille resolution for the watched fraction.
            val progress = android.widget.ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
                max = 1000
                progressTintList = android.content.res.ColorStateList.valueOf(ACCENT)
                progressBackgroundTintList = android.content.res.ColorStateList.valueOf(0xff344653.toInt())
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            card.addView(art, LinearLayout.LayoutParams(MATCH_PARENT, context.dp(if (portrait) 154 else 108)))
            card.addView(title)
            card.addView(hint)
            card.addView(progress, LinearLayout.LayoutParams(MATCH_PARENT, context.dp(4)).apply { setMargins(context.dp(8), context.dp(5), context.dp(8), 0) })
            return CardHolder(card, art, image, initials, fallback, type, title, hint, progress)
        }

        override fun onBindViewHolder(holder: CardHolder, position: Int) {
            val item = row.items[position]
            val context = holder.itemView.context
            val seriesIdentity = SeriesIdentity.from(item)
            // Series are favorited as a whole, episodes individually otherwise.
            val seriesKey = seriesIdentity?.let { "series:${it.key}" } ?: item.id
            val favorite = seriesKey in favorites
            // In grouped-series rows a card stands for the whole series, so watched state and
            // saved position are ignored.
            val completed = !row.groupedSeries && item.id in watched
            val savedPosition = if (row.groupedSeries) 0L else progress[item.id] ?: 0L
            val savedDuration = durations[item.id] ?: 0L
            val resumable = PlaybackRules.canResume(item.kind, savedPosition, savedDuration, completed)
            // For example, 125000 ms gives 2 minutes and 5 seconds, shown as "2:05". Minutes are
            // not split into hours, so 3725000 ms shows as "62:05".
            val minutes = savedPosition / 60_000
            val seconds = (savedPosition / 1_000) % 60
            val timeLabel = "$minutes:${seconds.toString().padStart(2, '0')}"
            // The item id is set as the view tag on the card.
            holder.itemView.tag = item.id
            holder.itemView.contentDescription = "${item.title}, ${item.group}${if (favorite) ", favorito" else ""}${if (completed) ", assistido" else if (resumable) ", continuar de $timeLabel" else ""}"
            // This applies the down-focus target that was chosen for the row when the adapter was
            // created.
            holder.itemView.nextFocusDownId = nextDownId
            // In grouped-series rows the series title replaces the episode title when an identity
            // exists.
            holder.title.text = if (row.groupedSeries) seriesIdentity?.title ?: item.title else item.title
            // This takes the first letters of the first two space-separated words, so "Jornal da
            // Noite" gives "JD". A title that starts with a space gives an empty first word, which
            // adds no letter.
            holder.initials.text = item.title.split(" ").take(2).mapNotNull { it.firstOrNull()?.uppercase() }.joinToString("")
            // The when has no else branch, so adding a ContentKind requires a new color here.
            val accent = when (item.kind) {
                ContentKind.TV -> 0xff173a40.toInt()
                ContentKind.MOVIE -> 0xff312641.toInt()
                ContentKind.SERIES -> 0xff202f46.toInt()
            }
            holder.art.background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(accent, 0xff0f1720.toInt())).apply { cornerRadius = context.dp(9).toFloat() }
            // The reused holder may have hidden these after a previous successful load, so they
            // are shown again before the new image loads.
            holder.initials.isVisible = true
            holder.fallback.isVisible = true
            holder.image.load(item.logo) {
                size(if (portrait) 308 else 464, if (portrait) 352 else 224)
                listener(
                    onStart = {},
                    onCancel = {},
                    onError = { _, _ ->
                        holder.initials.isVisible = true
                        holder.fallback.isVisible = true
                    },
                    onSuccess = { _, _ ->
                        holder.initials.isInvisible = true
                        holder.fallback.isInvisible = true
                    }
                )
            }
            // The badge text and icon follow the same precedence. A resumable item gets no icon
            // even when it is a favorite.
            holder.badge.text = badgeText(item.kind, completed, resumable, favorite, demo)
            holder.badge.setTvIcon(when {
                completed -> TvIcon.CHECK
                resumable -> null
                favorite -> TvIcon.HEART_FILLED
                else -> null
            }, 12)
            holder.hint.text = when {
                completed -> "Assistido · ${item.group}"
                resumable -> "Continuar de $timeLabel"
                else -> item.group
            }
            // The bar appears only when resuming is allowed and a duration is known.
            holder.timeline.isVisible = resumable && savedDuration > 0L
            // For example, a position of 90000 and a duration of 360000 give 250. The coercion
            // keeps a position past the duration at 1000.
            holder.timeline.progress = if (savedDuration > 0L) ((savedPosition.toDouble() / savedDuration) * 1_000).toInt().coerceIn(0, 1_000) else 0
            holder.itemView.setOnClickListener { onOpen(item) }
            // When focused, the card scales up slightly, its title turns accent-colored, and its
            // row key and item id are reported.
            holder.itemView.onFocusChangeListener = View.OnFocusChangeListener { view, focused ->
                view.animate().scaleX(if (focused) 1.025f else 1f).scaleY(if (focused) 1.025f else 1f).setDuration(100).start()
                holder.title.setTextColor(if (focused) ACCENT else Color.WHITE)
                if (focused) onFocus(row.key, item.id)
            }
        }
    }

    /**
     * badge is the corner label built as the "type" TextView in onCreateViewHolder.
     */
    private class CardHolder(
        view: View,
        val art: FrameLayout,
        val image: ImageView,
        val initials: TextView,
        val fallback: TextView,
        val badge: TextView,
        val title: TextView,
        val hint: TextView,
        val timeline: android.widget.ProgressBar
    ) : RecyclerView.ViewHolder(view)
}

/**
 * Precedence is completed, then resumable, then favorite, then demo, and only then the content
 * kind. For example, a favorite item in demo mode reads "FAVORITO".
 */
internal fun badgeText(kind: ContentKind, completed: Boolean, resumable: Boolean, favorite: Boolean, demo: Boolean): String = when {
    completed -> "ASSISTIDO"
    resumable -> "EM ANDAMENTO"
    favorite -> "FAVORITO"
    demo -> "DEMO"
    else -> when (kind) {
        ContentKind.TV -> "TV"
        ContentKind.MOVIE -> "FILME"
        ContentKind.SERIES -> "SÉRIE"
    }
}
