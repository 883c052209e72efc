/*
 * One-shot layout listener that moves focus to the given episode's play control, found by its tag,
 * once the watched view next lays out.
 */
package br.com.bravitro.ui

import android.view.View
import br.com.bravitro.data.StreamItem

internal class EpisodeFocusListener(
    private val activity: DetailsActivity,
    private val first: StreamItem,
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
        // Removed first so later layouts can't move focus again.
        view.removeOnLayoutChangeListener(this)
        activity.root.findViewWithTag<View>("episode_play:${first.id}")?.requestFocus()
    }
}
