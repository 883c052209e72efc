/*
 * One-shot layout listener that focuses a view in the section named by key after the next layout.
 * It then bumps the focus interaction generation so that pending FocusRestoreListener restores are
 * skipped.
 */
package br.com.bravitro.ui

import android.view.View

internal class SectionFocusListener(
    private val activity: DetailsActivity,
    private val key: String,
    private val position: Int,
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        view.removeOnLayoutChangeListener(this)
        val focused = when {
            // Seasons prefers the season selector, then the first episode's play control.
            key == "seasons" -> {
                activity.root.findViewWithTag<View>("details_season")
                    ?: activity.episodePage.items.firstOrNull()?.let {
                        activity.root.findViewWithTag<View>("episode_play:${it.id}")
                    }
            }
            key == "schedule" -> {
                // Schedule targets the first programme whose end is still in the future.
                activity.editorial.programmes.firstOrNull { it.endMs > System.currentTimeMillis() }?.let {
                    activity.root.findViewWithTag<View>("programme:${it.startMs}:${it.endMs}")
                }
            }
            else -> null
        } ?: activity.list.findViewHolderForAdapterPosition(position)?.itemView
        focused?.requestFocus()
        activity.focusInteractionGeneration += 1
    }
}
