package br.com.bravitro.data

// Desempata pelo horário de término, em ordem crescente.
internal class FootballCandidateThenByEnd(
    private val comparator: Comparator<CatalogStore.FootballCandidate>,
) : Comparator<CatalogStore.FootballCandidate> {
    /**
     * End time is reached only on a tie from the wrapped comparator.
     */
    override fun compare(a: CatalogStore.FootballCandidate, b: CatalogStore.FootballCandidate): Int =
        comparator.compare(a, b).takeIf { it != 0 } ?: compareValues(a.endMs, b.endMs)
}
