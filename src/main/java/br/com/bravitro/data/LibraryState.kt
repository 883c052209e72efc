/*
 * Snapshot of profiles, active profile and items; itemCount defaults to items.size but may be set
 * separately.
 */
package br.com.bravitro.data

data class LibraryState(
    val profiles: List<Profile> = emptyList(),
    val activeProfileId: String? = null,
    val items: List<StreamItem> = emptyList(),
    val sourceLabel: String = "Nenhuma lista adicionada",
    val demo: Boolean = false,
    val itemCount: Int = items.size
)
