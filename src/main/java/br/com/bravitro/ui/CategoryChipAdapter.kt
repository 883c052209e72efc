/*
 * Shows category filter chips for one tab and content kind; clicking a chip stores its value as
 * the host's selected group, resets paging and refreshes the rows.
 */
package br.com.bravitro.ui

import android.graphics.Color
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import br.com.bravitro.data.ContentKind

internal class CategoryChipAdapter(
    private val options: List<String>,
    private val host: MainActivity,
    private val tab: String,
    private val kind: ContentKind,
    private val rail: RecyclerView
) : RecyclerView.Adapter<MainActivity.ChipHolder>() {
    override fun getItemCount() = options.size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainActivity.ChipHolder {
        val button = host.tvButton("") {}
        button.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, host.dp(40)).apply { rightMargin = host.dp(8) }
        return MainActivity.ChipHolder(button)
    }

    override fun onBindViewHolder(holder: MainActivity.ChipHolder, position: Int) {
        holder.button.nextFocusUpId = host.selectedTabViewId
        val value = options[position]
        // An empty value stands for no category filter.
        holder.button.text = if (value.isEmpty()) "Todas as categorias" else value
        holder.button.tag = "catalog_category:$value"
        holder.button.setTextColor(if (value == host.selectedGroup) ACCENT else Color.WHITE)
        holder.button.setOnClickListener {
            // Ignores clicks from a stale adapter whose tab, kind or rail no longer matches the
            // host's current ones.
            if (host.selectedTab != tab || host.kindForTab(tab) != kind || rail !== host.categoryRail) return@setOnClickListener
            // This runs before selectedGroup changes, so the previous selection is still set when
            // it is called.
            host.captureNavigation()
            host.selectedGroup = value
            host.resetPage()
            // Rebinds every chip so the accent color moves to the new selection.
            notifyDataSetChanged()
            host.updateRows()
        }
    }
}
