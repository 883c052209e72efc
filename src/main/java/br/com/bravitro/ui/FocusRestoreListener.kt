/*
 * One-shot layout listener that puts focus back on the view with the given tag after the next
 * layout, unless the activity is closing or the focus interaction generation has changed since the
 * listener was created.
 */
package br.com.bravitro.ui

import android.view.View

internal class FocusRestoreListener(
    private val interaction: Long,
    private val activity: DetailsActivity,
    private val focusTag: String,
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
        // Skip if the user has interacted since this restore was scheduled.
        if (
            interaction != activity.focusInteractionGeneration ||
            activity.isFinishing ||
            activity.isDestroyed
        ) {
            return
        }
        // Only a focusable, visible target is used; otherwise focus stays where it is.
        val target = activity.root.findViewWithTag<View>(focusTag)
            ?.takeIf { it.isFocusable && it.isShown }
            ?: return
        if (activity.root.findFocus() !== target) target.requestFocus()
    }
}
