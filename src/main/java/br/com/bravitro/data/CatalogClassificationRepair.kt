/*
 * Carries one catalog row's item, kind, and its old and new favorite keys.
 */
package br.com.bravitro.data

data class CatalogClassificationRepair(
    val rowId: Long,
    val itemId: String,
    val kind: ContentKind,
    val previousFavoriteKey: String,
    val favoriteKey: String,
)
