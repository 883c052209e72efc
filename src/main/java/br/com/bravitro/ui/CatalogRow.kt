/*
 * One catalog row: its key, title and stream items, with optional hero, grouping, message,
 * empty-action and football settings.
 */
package br.com.bravitro.ui

import br.com.bravitro.data.StreamItem

internal data class CatalogRow(
    val key: String,
    val title: String,
    val items: List<StreamItem>,
    val hero: Boolean = false,
    val message: String? = null,
    val groupedSeries: Boolean = false,
    val emptyActionLabel: String? = null,
    val football: HomeFootballRow? = null,
)
