/*
 * Feeds DiffUtil two fixed row lists, previous and next; DiffUtil calls these methods with
 * positions into each list to work out the moves, inserts and removals between them.
 */
package br.com.bravitro.ui

import androidx.recyclerview.widget.DiffUtil

/**
 * Rows with equal keys are treated as the same item, and equal content means the row needs no
 * rebind.
 */
internal class FootballRowsDiffCallback(
    private val previous: List<FootballActivity.Row>,
    private val next: List<FootballActivity.Row>
) : DiffUtil.Callback() {
    override fun getOldListSize() = previous.size
    override fun getNewListSize() = next.size
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
        previous[oldItemPosition].key == next[newItemPosition].key
    /**
     * DiffUtil asks this only for pairs it has already matched by key.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
        previous[oldItemPosition].content == next[newItemPosition].content
}
