/*
 * Item count, source label and demo flag for a loaded catalog.
 */
package br.com.bravitro.data

data class CatalogMetadata(
    val count: Int,
    val sourceLabel: String,
    val demo: Boolean,
)
