/*
 * Fixes the catalog grid at 5 columns by 3 rows, giving a page of 15 cells. It sizes each cell
 * from the available pixels and gaps, and maps a focus move to a neighbouring index. Moves that
 * would leave the page or go past the last item yield null.
 */
package br.com.bravitro.ui

object CatalogGridSpec {
    const val COLUMNS = 5
    const val ROWS = 3

    const val PAGE_SIZE = COLUMNS * ROWS

    fun cellWidth(availableWidthPx: Int, gapPx: Int): Int =
        cellSize(availableWidthPx, gapPx, cells = COLUMNS)

    fun cellHeight(availableHeightPx: Int, gapPx: Int): Int =
        cellSize(availableHeightPx, gapPx, cells = ROWS)

    fun target(index: Int, count: Int, move: CatalogGridMove): Int? {
        // A count above 15 acts as a full page; a count of zero or less leaves no valid index, so
        // every move gives null.
        val itemCount = count.coerceIn(0, PAGE_SIZE)
        if (index !in 0 until itemCount) return null

        return when (move) {
            CatalogGridMove.LEFT ->
                index.takeIf { it % COLUMNS != 0 }?.minus(1)

            CatalogGridMove.RIGHT ->
                index.takeIf { it % COLUMNS != COLUMNS - 1 && it + 1 < itemCount }?.plus(1)

            CatalogGridMove.UP ->
                index.takeIf { it >= COLUMNS }?.let { it - COLUMNS }

            CatalogGridMove.DOWN -> {
                val currentRow = index / COLUMNS
                val nextRowStart = (currentRow + 1) * COLUMNS
                // With count 7, index 4 gives nextRowStart 5, which is below 7, so DOWN returns
                // minOf(9, 6) = 6.
                if (nextRowStart >= itemCount) {
                    null
                } else {
                    // A shorter next row lands on its last item.
                    minOf(index + COLUMNS, itemCount - 1)
                }
            }
        }
    }

    private fun cellSize(availableSizePx: Int, gapPx: Int, cells: Int): Int {
        // Long math keeps large gaps from overflowing Int. For width 1000, gap 10 and 5 cells, the
        // result is (1000 - 40) / 5 = 192, and it is never less than 1.
        val totalGap = gapPx.toLong() * (cells - 1)
        return ((availableSizePx.toLong() - totalGap) / cells)
            .coerceIn(1L, Int.MAX_VALUE.toLong())
            .toInt()
    }
}
