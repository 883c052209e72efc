/*
 * Holds optional descriptive details for a title; every field defaults to null or an empty list,
 * so a caller can fill in only what a source supplies.
 */
package br.com.bravitro.data

data class EditorialMetadata(
    val title: String? = null,
    val synopsis: String? = null,
    val cast: List<String> = emptyList(),
    val director: String? = null,
    val year: String? = null,
    val durationMinutes: Int? = null,
    val genres: List<String> = emptyList(),
    val rating: String? = null,
    val poster: String? = null,
    val backdrop: String? = null,
    val programmes: List<Programme> = emptyList(),
    val sourceLabel: String? = null,
    val unavailableMessage: String? = null
)
