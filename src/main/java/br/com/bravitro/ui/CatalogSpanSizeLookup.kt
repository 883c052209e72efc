/*
 * When the attached CatalogGridAdapter's row is empty, every position spans
 * CatalogGridSpec.COLUMNS; otherwise each cell takes one column.
 */
package br.com.bravitro.ui

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

internal class CatalogSpanSizeLookup(
    private val list: RecyclerView
) : GridLayoutManager.SpanSizeLookup() {
    // An empty row spans the whole grid width.
    override fun getSpanSize(position: Int): Int =
        if ((list.adapter as? CatalogGridAdapter)?.row?.items?.isEmpty() == true) CatalogGridSpec.COLUMNS else 1
}
