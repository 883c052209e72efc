package br.com.bravitro.data

// Coloca os candidatos favoritos primeiro.
internal val FootballCandidateFavoritesFirst = Comparator<CatalogStore.FootballCandidate> { a, b ->
    compareValues(
        b.favorite,
        a.favorite,
    )
}
