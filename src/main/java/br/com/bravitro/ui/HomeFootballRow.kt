package br.com.bravitro.ui

/** The Home football row: the broadcasts listed for the team. */
internal data class HomeFootballRow(
    val team: String,
    val entries: List<HomeFootballEntry>,
    val updatedAt: Long,
    val revision: String,
    val note: String,
    val dayStartMs: Long,
)
