package br.com.bravitro.data

/**
 * Um item reproduzível do catálogo.
 */
data class StreamItem(
    val id: String,
    val title: String,
    val url: String,
    val group: String,
    val kind: ContentKind,
    val logo: String? = null,
    /** true = a classificação foi inferida. */
    val classificationInferred: Boolean = true,
    val epgId: String? = null,
    val epgUrl: String? = null,
    // Detalhes opcionais do conteúdo.
    val description: String? = null,
    val cast: String? = null,
    val year: String? = null,
    val genre: String? = null
)
