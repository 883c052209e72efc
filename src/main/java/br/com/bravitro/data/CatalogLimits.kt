/*
 * Caps on size, item count and line length for an imported list. The message texts must stay
 * verbatim, because CatalogImportFeedback passes them through only on an exact match.
 */
package br.com.bravitro.data

object CatalogLimits {
    const val MAX_BYTES = 128 * 1024 * 1024
    const val MAX_ITEMS = 500_000
    const val MAX_LINE_CHARS = 64 * 1024
    const val SIZE_ERROR = "A lista excede o limite de 128 MB."
    const val ITEMS_ERROR = "O catálogo excede o limite de 500 mil itens."
    const val LINE_ERROR = "A lista contém uma linha maior que o limite de 64 mil caracteres."
}
