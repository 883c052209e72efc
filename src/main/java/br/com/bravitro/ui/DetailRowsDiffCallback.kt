/*
 * Compares two detail-row snapshots for DiffUtil: matching keys mean the same row, and equal
 * content means no redraw is needed.
 */
package br.com.bravitro.ui

import androidx.recyclerview.widget.DiffUtil

internal class DetailRowsDiffCallback(
    private val previous: List<DetailsActivity.DetailRow>,
    private val next: List<DetailsActivity.DetailRow>
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int = previous.size

    override fun getNewListSize(): Int = next.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        previous[oldItemPosition].key == next[newItemPosition].key

    /**
     * DiffUtil calls this only for pairs whose keys already matched.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        previous[oldItemPosition].content == next[newItemPosition].content
}
