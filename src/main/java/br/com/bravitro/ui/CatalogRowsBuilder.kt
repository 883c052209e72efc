/*
 * Builds the ordered rows for one catalog screen: a continue-watching row, an optional football
 * row, then either a placeholder row or the content rows. Continue items are looked up in
 * recentById, kept only when PlaybackRules allows resuming and they match the tab, kind and group,
 * cut to one per series and capped at 40. An empty library or an empty page ends the list early
 * with a message row. Otherwise the home tab appends HomeRowComposer's rows, and every other tab
 * appends one grid of the page items, keyed from queryKey.
 */
package br.com.bravitro.ui

import br.com.bravitro.data.CatalogPage
import br.com.bravitro.data.ContentKind
import br.com.bravitro.data.LibraryState
import br.com.bravitro.data.PlaybackProgress
import br.com.bravitro.data.PlaybackRules
import br.com.bravitro.data.SeriesIdentity
import br.com.bravitro.data.StreamItem

internal fun buildCatalogRows(
    tab: String,
    kind: ContentKind?,
    group: String,
    offset: Int,
    term: String,
    mode: String,
    page: CatalogPage,
    continueIds: List<String>,
    football: HomeFootballRow?,
    state: LibraryState,
    scopedFavorites: Boolean,
    watchedIds: List<String>,
    favoriteTv: List<StreamItem>,
    favoriteMovies: List<StreamItem>,
    favoriteSeries: List<StreamItem>,
    homeTv: List<StreamItem>,
    homeMovies: List<StreamItem>,
    homeSeries: List<StreamItem>,
    groupedSeries: Boolean,
    recentById: Map<String, StreamItem>,
    recentProgress: Map<String, PlaybackProgress>,
    visibleWatched: Set<String>,
): List<CatalogRow> {
    // Prefix for the empty and grid row keys, built from the tab, filters and offset. Favoritos
    // uses the kind, Buscar uses the kind (null becomes ALL) and the term, and other tabs use the
    // mode; e.g. Buscar, null kind, term "abc", empty group, offset 0 gives
    // "page:Buscar:ALL:abc::0".
    val queryKey = when {
        tab == "Favoritos" -> "page:$tab:${kind?.name}:$group:$offset"
        tab == "Buscar" -> "page:$tab:${kind?.name ?: "ALL"}:$term:$group:$offset"
        else -> "page:$tab:$mode:$group:$offset"
    }
    val loaded = page.items
    val rows = ArrayList<CatalogRow>()
    // Ids missing from recentById drop out. The home tab accepts every kind while other tabs need
    // the current kind, and an empty group turns the group filter off. A series without a
    // SeriesIdentity key falls back to its own id, and distinctBy keeps the first hit, so the
    // order of continueIds decides which episode stays.
    val continuing = continueIds.mapNotNull { recentById[it] }
        .filter { item ->
            PlaybackRules.canResume(item.kind, recentProgress[item.id], item.id in visibleWatched) &&
                (tab == "Início" || item.kind == kind) &&
                (group.isEmpty() || item.group == group)
        }
        // Episodes of the same series collapse into a single entry.
        .distinctBy { if (it.kind == ContentKind.SERIES) SeriesIdentity.from(it)?.key ?: it.id else it.id }
        .take(40)
    if (continuing.isNotEmpty()) {
        rows += CatalogRow("continue:$tab:$group", "Continuar assistindo", continuing)
    }
    // This row has no items; its content travels in the football field.
    if (football != null)
        rows += CatalogRow("home-football", "${football.team} na sua TV", emptyList(), football = football)
    // An empty library shows only the import prompt, after any continue or football rows, and
    // never reads the page.
    if (state.itemCount == 0) {
        rows += CatalogRow(
            "empty-catalog",
            "Sua programação começa aqui.",
            emptyList(),
            message = "Adicione uma lista M3U por URL ou arquivo.\nVocê também pode explorar a demonstração com vídeos públicos.",
        )
        return rows
    }
    // Each title and message takes the first matching case, so search wins over CONTINUE mode,
    // which wins over scoped favorites; the action label depends only on the tab.
    if (loaded.isEmpty()) {
        rows += CatalogRow(
            "$queryKey:empty",
            when {
                tab == "Buscar" -> "Nenhum resultado"
                mode == "CONTINUE" -> if (kind == ContentKind.TV) "Nenhum canal recente" else "Nada para continuar neste perfil"
                scopedFavorites -> when (kind) {
                    ContentKind.TV -> "Nenhum canal favorito"
                    ContentKind.MOVIE -> "Nenhum filme favorito"
                    else -> "Nenhuma série favorita"
                }
                else -> "Nenhum item nesta categoria"
            },
            emptyList(),
            message = when {
                tab == "Buscar" -> "Tente outro nome ou uma categoria da sua lista."
                mode == "CONTINUE" -> if (kind == ContentKind.TV) "Os canais que você assistir aparecerão aqui, sem ponto de retomada." else "Comece um filme ou episódio para continuar depois. Títulos assistidos não aparecem nesta seção."
                // Inside a category, the favorites message is the same for every kind.
                scopedFavorites && group.isNotEmpty() -> "Nenhum favorito deste tipo nesta categoria. Escolha outra categoria."
                scopedFavorites -> when (kind) {
                    ContentKind.TV -> "Abra um canal e escolha Favoritar para guardá-lo neste perfil."
                    ContentKind.MOVIE -> "Abra um filme e escolha Favoritar para guardá-lo neste perfil."
                    else -> "Abra uma série ou um episódio e escolha Favoritar para guardar neste perfil."
                }
                else -> "Escolha outra categoria ou volte ao Início."
            },
            emptyActionLabel = when {
                tab == "Buscar" -> "Limpar busca e filtros"
                // Any kind other than TV or MOVIE, null included, is labelled as series.
                tab == "Favoritos" -> "Explorar ${when (kind) { ContentKind.TV -> "TV"; ContentKind.MOVIE -> "filmes"; else -> "séries" }}"
                else -> "Ver outras categorias"
            },
        )
        return rows
    }
    // The home tab passes the filtered continue list, so discovery rows skip what it shows, and
    // the watched history as the recent entries behind "Canais recentes".
    if (tab == "Início") rows += HomeRowComposer.compose(
        continuing = continuing,
        recent = watchedIds.mapNotNull { recentById[it] },
        favoriteTv = favoriteTv,
        favoriteMovies = favoriteMovies,
        favoriteSeries = favoriteSeries,
        homeTv = homeTv,
        homeMovies = homeMovies,
        homeSeries = homeSeries,
    )
    // The grid title is Resultados for search; otherwise it is the group name, then a title from
    // the mode, then the tab name.
    if (tab != "Início")
        rows += CatalogRow(
            "$queryKey:grid",
            if (tab == "Buscar") "Resultados" else group.ifEmpty { when { mode == "CONTINUE" -> if (kind == ContentKind.TV) "Canais recentes" else "Continuar assistindo"; mode == "FAVORITES" -> "Seus favoritos"; else -> tab } },
            loaded,
            groupedSeries = groupedSeries,
        )
    return rows
}
