/*
 * Holds one page of stream items alongside a total count.
 */
package br.com.bravitro.data

data class CatalogPage(
    val items: List<StreamItem>,
    val total: Int,
)
