/*
 * Builds the ordered home screen rows from personal lists and discovery feeds. Each source is
 * filtered to its content kind and deduplicated. A shared set of identity strings records what is
 * already on screen, so the hero and discovery rows never repeat an item. Rows are appended in a
 * fixed order, and empty rows are dropped.
 */
package br.com.bravitro.ui

import br.com.bravitro.data.ContentKind
import br.com.bravitro.data.SeriesIdentity
import br.com.bravitro.data.StreamItem

internal object HomeRowComposer {
    fun compose(
        continuing: List<StreamItem>,
        recent: List<StreamItem>,
        favoriteTv: List<StreamItem>,
        favoriteMovies: List<StreamItem>,
        favoriteSeries: List<StreamItem>,
        homeTv: List<StreamItem>,
        homeMovies: List<StreamItem>,
        homeSeries: List<StreamItem>
    ): List<CatalogRow> {
        val tvFavorites = favoriteTv.filter { it.kind == ContentKind.TV }.distinctBy { it.id }
        val movieFavorites = favoriteMovies.filter { it.kind == ContentKind.MOVIE }.distinctBy { it.id }
        // Series favorites dedupe by identity rather than id, so items sharing a series key
        // collapse to the first one.
        val seriesFavorites = favoriteSeries.filter { it.kind == ContentKind.SERIES }.distinctBy { identity(it) }
        // Keeps the first occurrence of each channel id, skips channels already in TV favorites,
        // and stops at 16.
        val recentChannels = recent.asSequence()
            .filter { it.kind == ContentKind.TV && it.id !in tvFavorites.mapTo(mutableSetOf(), StreamItem::id) }
            .distinctBy { it.id }
            .take(16)
            .toList()
        // Identities already shown in the personal rows; discovery rows skip them.
        val represented = (continuing + tvFavorites + movieFavorites + seriesFavorites + recentChannels)
            .mapTo(mutableSetOf()) { identity(it) }
        val discoveryTv = homeTv.filter { it.kind == ContentKind.TV }
        val discoveryMovies = homeMovies.filter { it.kind == ContentKind.MOVIE }
        val discoverySeries = homeSeries.filter { it.kind == ContentKind.SERIES }
        // The hero is the first discovery item not yet shown elsewhere.
        val featured = (discoveryMovies + discoverySeries + discoveryTv).firstOrNull { identity(it) !in represented }
        // Recording the hero keeps it out of the discovery rows below.
        featured?.let { represented += identity(it) }

        return buildList {
            addRow("favorites:TV", "Favoritos · TV", tvFavorites)
            addRow("history", "Canais recentes", recentChannels)
            featured?.let { add(CatalogRow("hero", "", listOf(it), hero = true)) }
            addRow("favorites:MOVIE", "Favoritos · Filmes", movieFavorites)
            addRow(
                key = "favorites:SERIES",
                title = "Favoritos · Séries",
                items = seriesFavorites,
                seriesCardsEnabled = true,
            )
            // The call to add returns false for an identity already in the set, so this filter
            // drops repeats and claims new ones. An item present in both homeTv and homeMovies
            // therefore lands only in the TV row.
            addRow("home-tv", "TV ao vivo", discoveryTv.filter { represented.add(identity(it)) })
            addRow("home-movies", "Filmes para descobrir", discoveryMovies.filter { represented.add(identity(it)) })
            addRow(
                key = "home-series",
                title = "Suas próximas séries",
                items = discoverySeries.filter { represented.add(identity(it)) },
                seriesCardsEnabled = true,
            )
        }
    }

    private fun MutableList<CatalogRow>.addRow(
        key: String,
        title: String,
        items: List<StreamItem>,
        seriesCardsEnabled: Boolean = false,
    ) {
        // An empty list adds no row at all.
        if (items.isNotEmpty()) {
            add(CatalogRow(key, title, items, groupedSeries = seriesCardsEnabled))
        }
    }

    /**
     * The prefixes keep series keys and item ids apart, so a series key "7" never matches an item
     * id "7".
     */
    private fun identity(item: StreamItem) =
        SeriesIdentity.from(item)?.let { "series:${it.key}" } ?: "item:${item.id}"
}
