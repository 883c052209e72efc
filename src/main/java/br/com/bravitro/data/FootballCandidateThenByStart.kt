/*
 * Comparator wrapper that keeps the wrapped order and, only when that order reports a tie, puts
 * the earlier startMs first.
 */
package br.com.bravitro.data

// Desempata pelo horário de início, em ordem crescente.
internal class FootballCandidateThenByStart(
    private val comparator: Comparator<CatalogStore.FootballCandidate>,
) : Comparator<CatalogStore.FootballCandidate> {
    override fun compare(a: CatalogStore.FootballCandidate, b: CatalogStore.FootballCandidate): Int =
        comparator.compare(a, b).takeIf { it != 0 } ?: compareValues(a.startMs, b.startMs)
}
