package br.com.bravitro.data

// Coloca os candidatos favoritos primeiro.
internal val FootballCandidateByInlineMarker = Comparator<CatalogStore.FootballCandidate> { a, b ->
    compareValues(
        b.favorite,
        a.favorite,
    )
}
