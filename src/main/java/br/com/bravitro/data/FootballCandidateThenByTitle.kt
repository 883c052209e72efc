/*
 * Comparator wrapper that keeps the wrapped order and breaks its ties by comparing titles in their
 * natural order.
 */
package br.com.bravitro.data

// Desempata pelo título.
internal class FootballCandidateThenByTitle(
    private val comparator: Comparator<CatalogStore.FootballCandidate>,
) : Comparator<CatalogStore.FootballCandidate> {
    override fun compare(a: CatalogStore.FootballCandidate, b: CatalogStore.FootballCandidate): Int =
        comparator.compare(a, b).takeIf { it != 0 } ?: compareValues(a.title, b.title)
}
