/*
 * Lays out one page of a catalogue row as a grid of cards, or, when the row has no items, as a
 * single cell holding the row's title, message and an optional action button. Each card is built
 * once in onCreateViewHolder and filled in onBindViewHolder from the row item and the favourites,
 * watched, progress and durations given at construction. Arrow keys are handled here rather than
 * by default focus search. CatalogGridSpec.target picks the neighbouring cell, and a null target
 * hands the move to one of the four callbacks. Focus reports the row key and item id, and a click
 * opens the item.
 */
package br.com.bravitro.ui

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils.TruncateAt
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.bravitro.data.ContentKind
import br.com.bravitro.data.PlaybackRules
import br.com.bravitro.data.SeriesIdentity
import br.com.bravitro.data.StreamItem
import coil.load

/**
 * One page (5×3) of a tab's single row. Moves that leave the grid go to the callbacks: up to the
 * filters or tabs, down to the page bar, left and right to the previous and next page. An empty
 * row is one cell spanning the whole width with its message and action.
 */
internal class CatalogGridAdapter(
    val row: CatalogRow,
    private val demo: Boolean,
    private val favorites: Set<String>,
    private val watched: Set<String>,
    private val progress: Map<String, Long>,
    private val durations: Map<String, Long>,
    private val onFocus: (String, String) -> Unit,
    private val onOpen: (StreamItem) -> Unit,
    private val onUp: () -> Unit,
    private val onNextPage: () -> Unit,
    private val onPreviousPage: () -> Unit,
    private val onDown: () -> Unit,
    private val onEmptyAction: (() -> Unit)? = null,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * An empty row still yields one item so the grid has a cell for its message. getItemViewType
     * marks that cell as type 1, and both onCreateViewHolder and onBindViewHolder branch on it.
     */
    override fun getItemCount() = if (row.items.isEmpty()) 1 else row.items.size
    override fun getItemViewType(position: Int) = if (row.items.isEmpty()) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        if (viewType == 1) {
            return EmptyHolder(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(context.dp(8), context.dp(24), context.dp(8), context.dp(24))
            })
        }
        val gap = context.dp(12)
        // The list's height is known once it is laid out; before that a fixed height stands in.
        val height = if (parent.height > 0) {
            // The usable height is the list's height less its vertical padding, and it goes to
            // CatalogGridSpec.cellHeight. The gap is then taken off because each card carries a
            // bottom margin of that gap, so a card plus its margin fills one cell.
            CatalogGridSpec.cellHeight(parent.height - parent.paddingTop - parent.paddingBottom, gap) - gap
        } else context.dp(150)
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(context.dp(4), context.dp(4), context.dp(4), context.dp(4))
            // The right and bottom margins form the gaps between cells; no left or top margin is
            // set.
            layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, height).apply { setMargins(0, 0, gap, gap) }
            background = focusBackground()
            isFocusable = true
            isFocusableInTouchMode = true
        }
        // clipToOutline keeps the logo inside the rounded gradient background set at bind time.
        val art = FrameLayout(context).apply { clipToOutline = true }
        val initials = context.label("", 20f, 0xff81b1b9.toInt(), bold = true).apply { gravity = Gravity.CENTER }
        val image = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        val badge = context.label("", 10f, Color.WHITE, bold = true).apply {
            setPadding(context.dp(6), context.dp(3), context.dp(6), context.dp(3))
            background = round(0xc8090d12.toInt(), 8f)
        }
        // Order matters: the initials sit under the image, and the badge is added last so it stays
        // on top at the top-right corner.
        art.addView(initials, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        art.addView(image, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        art.addView(badge, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.TOP).apply {
            setMargins(0, context.dp(6), context.dp(6), 0)
        })
        val title = context.label("", 14f, bold = true).apply {
            maxLines = 1
            ellipsize = TruncateAt.END
            setPadding(context.dp(6), context.dp(5), context.dp(6), 0)
        }
        val hint = context.label("", 12f, MUTED).apply {
            maxLines = 1
            ellipsize = TruncateAt.END
            setPadding(context.dp(6), context.dp(2), context.dp(6), 0)
        }
        // Zero height with weight 1 gives the art all the height left after the title and hint
        // lines.
        card.addView(art, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        card.addView(title)
        card.addView(hint)
        return CardHolder(card, art, image, initials, badge, title, hint)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val context = holder.itemView.context
        if (holder is EmptyHolder) {
            // Holders are reused, so the previous message and button are cleared before they are
            // added again.
            holder.box.removeAllViews()
            holder.box.addView(context.label(row.title, 24f, bold = true))
            holder.box.addGap(height = 12)
            holder.box.addView(context.label(row.message.orEmpty(), 17f, MUTED))
            val action = onEmptyAction
            // The button appears only when the row has a label and the adapter was given a
            // callback; if either is missing, only the title and message show.
            if (row.emptyActionLabel != null && action != null) {
                holder.box.addGap(height = 18)
                holder.box.addView(context.tvButton(row.emptyActionLabel, TvIcon.REFRESH, action).apply {
                    tag = "catalog_empty_action"
                }, LinearLayout.LayoutParams(context.dp(280), context.dp(48)))
            }
            return
        }
        holder as CardHolder
        val item = row.items[position]
        val series = SeriesIdentity.from(item)
        // The same rules as CatalogAdapter's cards: series are favourites as a whole, and grouped
        // series cards ignore per-episode watched state and position.
        val favorite = (series?.let { "series:${it.key}" } ?: item.id) in favorites
        val completed = !row.groupedSeries && item.id in watched
        // From here on, position is the playback position from progress, not the bind position: it
        // is 0 when absent or when series are grouped.
        val position = if (row.groupedSeries) 0L else progress[item.id] ?: 0L
        val resumable = PlaybackRules.canResume(item.kind, position, durations[item.id] ?: 0L, completed)
        // Grouped cards show the series title, falling back to the item title when the item has no
        // series identity.
        val title = if (row.groupedSeries) series?.title ?: item.title else item.title
        holder.itemView.tag = item.id
        holder.itemView.contentDescription = "$title, ${item.group}${if (favorite) ", favorito" else ""}"
        holder.title.text = title
        holder.hint.text = item.group
        // Takes the first letter of each of the first two space-separated words, uppercased: "the
        // wire" gives "TW", a one-word title gives one letter, and an empty title gives an empty
        // string.
        holder.initials.text = title.split(" ").take(2).mapNotNull { it.firstOrNull()?.uppercase() }.joinToString("")
        // The kind picks the top-left colour of the gradient. The when has no else, so a new
        // ContentKind value will not compile until it gets a colour here.
        holder.art.background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(
            when (item.kind) {
                ContentKind.TV -> 0xff173a40.toInt()
                ContentKind.MOVIE -> 0xff312641.toInt()
                ContentKind.SERIES -> 0xff202f46.toInt()
            },
            0xff0f1720.toInt(),
        )).apply { cornerRadius = context.dp(9).toFloat() }
        // Set back to visible on every bind, since a reused holder keeps the visibility it had for
        // its previous item.
        holder.initials.visibility = View.VISIBLE
        holder.image.load(item.logo) { listener(ArtFallbackListener(holder.initials, holder.initials)) }
        holder.badge.text = badgeText(item.kind, completed, resumable, favorite, demo)
        holder.itemView.setOnClickListener { onOpen(item) }
        // Gaining focus colours the title and reports the row key and item id; losing focus only
        // restores the white title.
        holder.itemView.setOnFocusChangeListener { _, focused ->
            holder.title.setTextColor(if (focused) ACCENT else Color.WHITE)
            if (focused) onFocus(row.key, item.id)
        }
        holder.itemView.setOnKeyListener { view, keyCode, event ->
            val move = when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> CatalogGridMove.LEFT
                KeyEvent.KEYCODE_DPAD_RIGHT -> CatalogGridMove.RIGHT
                KeyEvent.KEYCODE_DPAD_UP -> CatalogGridMove.UP
                KeyEvent.KEYCODE_DPAD_DOWN -> CatalogGridMove.DOWN
                else -> return@setOnKeyListener false
            }
            // Any arrow action other than ACTION_DOWN is consumed too. As a result, only key-downs
            // (including held repeats) move focus, and no arrow event reaches the default focus
            // search.
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener true
            // The position is read when the key arrives rather than at bind time. A null target
            // means the move leaves this page's grid.
            val target = CatalogGridSpec.target(holder.bindingAdapterPosition, row.items.size, move)
            if (target != null) {
                (view.parent as? RecyclerView)?.findViewHolderForAdapterPosition(target)?.itemView?.requestFocus()
            } else when (move) {
                CatalogGridMove.UP -> onUp()
                CatalogGridMove.DOWN -> onDown()
                CatalogGridMove.LEFT -> onPreviousPage()
                CatalogGridMove.RIGHT -> onNextPage()
            }
            true
        }
    }

    private class EmptyHolder(val box: LinearLayout) : RecyclerView.ViewHolder(box)

    private class CardHolder(
        view: View,
        val art: FrameLayout,
        val image: ImageView,
        val initials: TextView,
        val badge: TextView,
        val title: TextView,
        val hint: TextView,
    ) : RecyclerView.ViewHolder(view)
}
