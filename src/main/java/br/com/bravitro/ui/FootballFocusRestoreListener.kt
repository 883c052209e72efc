/*
 * Restores focus to the view tagged focusedTag after the next layout of the view it listens to,
 * but only while its interaction number still matches the activity's current generation and the
 * activity is still alive.
 */
package br.com.bravitro.ui

import android.view.View

internal class FootballFocusRestoreListener(
    private val interaction: Long,
    private val activity: FootballActivity,
    private val focusedTag: String
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: View, left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
    ) {
        // Removed before any check, so it runs only on the next layout.
        view.removeOnLayoutChangeListener(this)
        // The restore is skipped if a newer focus interaction has started.
        if (interaction == activity.focusInteractionGeneration &&
            !activity.isFinishing && !activity.isDestroyed
        ) {
            // A missing, hidden or unfocusable view is left alone, and so is one that already
            // holds focus.
            activity.root.findViewWithTag<View>(focusedTag)
                ?.takeIf { it.isShown && it.isFocusable }
                ?.let { if (activity.root.findFocus() !== it) it.requestFocus() }
        }
    }
}
