/*
 * Loads one page of the catalog for the current tab and installs a matching adapter on the given
 * RecyclerView. Items come from one of three sources: the in-memory continue-watching list,
 * grouped series pages or plain catalog pages. On the home tab it also gathers extra rows, a
 * football snapshot, and watched and progress data for everything shown, then builds the rows on a
 * background dispatcher. The result is applied only if MainActivity's revision, tab, group, query,
 * offset and mode still match the inputs. On any error other than cancellation, the page state is
 * put back to the last page that was shown.
 */
package br.com.bravitro.ui

import android.os.Parcelable
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import br.com.bravitro.data.CatalogPage
import br.com.bravitro.data.ContentKind
import br.com.bravitro.data.LibraryState
import br.com.bravitro.data.PlaybackProgress
import br.com.bravitro.data.SeriesIdentity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.updateRowsPage(
    debounce: Boolean,
    requestedOffset: Int,
    tab: String,
    kind: ContentKind,
    mode: String,
    recent: List<PlaybackProgress>,
    resume: List<PlaybackProgress>,
    allProgress: List<PlaybackProgress>,
    fav: Set<String>,
    state: LibraryState,
    revision: Long,
    list: RecyclerView,
    group: String,
    term: String,
    restore: Boolean,
    savedLayout: Parcelable?,
    restoreFocus: Boolean,
    restoreItem: String,
    restoreRow: String,
    focusResults: Boolean,
) {
    try {
        // The 250 ms wait lets a newer call cancel this one first; cancellation during the delay
        // surfaces as CancellationException and is rethrown below.
        if (debounce) delay(250)
        // Series are grouped on the Séries tab, and on Favoritos or Buscar when the kind filter is
        // SERIES.
        val groupedSeries = tab == "Séries" ||
            (tab in listOf("Favoritos", "Buscar") && kind == ContentKind.SERIES)
        val scopedFavorites = tab == "Favoritos" || mode == "FAVORITES"

        val continuePageItems = if (mode != "CONTINUE") emptyList() else {
            // TV uses the recent list and other kinds use the resume list; distinct keeps the
            // first occurrence, so the order is most-recent-first as given.
            val ordered = (if (kind == ContentKind.TV) recent else resume).map { it.itemId }.distinct()
            val itemsById = repository.itemsByIds(ordered).associateBy { it.id }
            // Mapping the ordered ids through the lookup restores the progress order that
            // itemsByIds may not keep, and drops ids with no stored item. Episodes of one series
            // collapse to one entry keyed by SeriesIdentity, falling back to the item id when no
            // identity is found.
            ordered.mapNotNull(itemsById::get)
                .filter { it.kind == kind && (group.isEmpty() || it.group == group) }
                .distinctBy { item ->
                    if (kind == ContentKind.SERIES) SeriesIdentity.from(item)?.key ?: item.id else item.id
                }
        }

        var offset = requestedOffset
        // loadPage reads the mutable offset, so calling it again after clamping fetches the
        // corrected page.
        suspend fun loadPage(): CatalogPage = if (mode == "CONTINUE") {
            // In continue mode paging is done in memory, and the total is the full filtered list
            // size.
            CatalogPage(continuePageItems.drop(offset).take(CatalogGridSpec.PAGE_SIZE), continuePageItems.size)
        } else if (groupedSeries) {
            repository.groupedSeriesPage(
                group.ifEmpty { null },
                if (tab == "Buscar") term else "",
                if (scopedFavorites) fav else null,
                offset,
                CatalogGridSpec.PAGE_SIZE,
            )
        } else {
            repository.catalogPage(
                kind,
                group.ifEmpty { null },
                if (tab == "Buscar") term else "",
                if (scopedFavorites) fav else null,
                offset,
                CatalogGridSpec.PAGE_SIZE,
            )
        }
        var page = loadPage()
        // Past the end: fall back to the start of the last page.
        if (offset > 0 && offset >= page.total) {
            // With a page size of 20, a total of 45 gives (44 / 20) * 20 = 40, which is the start
            // of the third page. A total of 0 resets the offset to 0.
            offset = if (page.total == 0) 0 else ((page.total - 1) / CatalogGridSpec.PAGE_SIZE) * CatalogGridSpec.PAGE_SIZE
            page = loadPage()
        }
        // The continue-watching row appears only on the first page of the home tab.
        val showContinuing = offset == 0 && tab == "Início"
        val recentProgress = allProgress.associateBy { it.itemId }
        val continueIds = if (showContinuing) {
            resume.map { it.itemId }.distinct().take(100)
        } else {
            emptyList()
        }
        val watchedIds = if (tab == "Início") {
            recent.asSequence().map { it.itemId }.distinct().take(100).toList()
        } else {
            emptyList()
        }
        val recentById = if (!showContinuing) {
            emptyMap()
        } else {
            // One lookup resolves both the continue and watched ids, and only when the continue
            // row is shown.
            repository.itemsByIds((continueIds + watchedIds).distinct()).associateBy { it.id }
        }
        // Favorite rows are capped at 40 items each, and each of the plain home rows below is
        // capped at 16.
        val favoriteTv = if (tab == "Início" && fav.isNotEmpty()) {
            repository.catalogPage(ContentKind.TV, favorites = fav, limit = 40).items
        } else {
            emptyList()
        }
        val favoriteMovies = if (tab == "Início" && fav.isNotEmpty()) {
            repository.catalogPage(ContentKind.MOVIE, favorites = fav, limit = 40).items
        } else {
            emptyList()
        }
        val favoriteSeries = if (tab == "Início" && fav.isNotEmpty()) {
            repository.groupedSeriesPage(null, "", fav, 0, 40).items
        } else {
            emptyList()
        }
        val homeTv = if (tab == "Início") {
            repository.catalogPage(ContentKind.TV, limit = 16).items
        } else {
            emptyList()
        }
        val homeMovies = if (tab == "Início") {
            repository.catalogPage(ContentKind.MOVIE, limit = 16).items
        } else {
            emptyList()
        }
        val homeSeries = if (tab == "Início") {
            repository.groupedSeriesPage(null, "", null, 0, 16).items
        } else {
            emptyList()
        }
        val football = if (tab == "Início") {
            // Without an active profile, no football snapshot is taken.
            state.activeProfileId?.let { profileId -> footballSnapshot(profileId, scheduleNowMs(), false) }
        } else {
            null
        }
        // Every item that may be rendered is gathered into one list, so watched and progress state
        // need one query each.
        val visibleIds = (page.items + homeTv + homeMovies + homeSeries +
            favoriteTv + favoriteMovies + favoriteSeries + recentById.values)
            .map { it.id }
            .distinct()
        val visibleWatched = state.activeProfileId?.let { repository.watched(it, visibleIds) }.orEmpty()
        val itemProgress = state.activeProfileId?.let { repository.progressForItems(it, visibleIds) }
        // On duplicate item ids, the per-item progress overrides the value from recentProgressMap.
        val displayProgress = recentProgressMap(allProgress) + itemProgress.orEmpty()
        // Row building runs on Dispatchers.Default; the repository calls above run on the caller's
        // context.
        val rows = withContext(Dispatchers.Default) {
            buildCatalogRows(
                tab, kind, group, offset, term, mode, page,
                continueIds, football, state, scopedFavorites, watchedIds,
                favoriteTv, favoriteMovies, favoriteSeries, homeTv, homeMovies,
                homeSeries, groupedSeries, recentById, recentProgress, visibleWatched,
            )
        }

        // Discard the result if the screen changed while it was loading.
        if (revision != rowsRevision || catalog !== list || library !== state || selectedTab != tab ||
            kindForTab(tab) != kind || selectedGroup != group || query.trim() != term ||
            pageOffset != requestedOffset || catalogMode(tab) != mode
        ) {
            // A stale result leaves the current adapter and page state untouched.
            return
        }

        status?.text = catalogStatus(state)
        if (tab == "Início") homeFootball = football
        // Storing the clamped offset keeps the paging state in line with what is displayed.
        pageOffset = offset
        displayedPageOffset = offset
        displayedPageCount = page.items.size
        updatePageNavigation(offset, page.items.size, page.total)
        if (tab == "Início") {
            pageBar?.visibility = View.GONE
            list.nextFocusDownId = View.NO_ID
        }
        (list.adapter as? CatalogAdapter)?.captureStates(list)
        // The focus callback prefers the rows held by the live adapter and falls back to the rows
        // just built.
        val onFocus: (String, String) -> Unit = { rowId, itemId ->
            focusRow = rowId
            focusItem = itemId
            showFocusedItem(catalogRows(list) ?: rows, rowId, itemId)
        }
        list.adapter = if (tab == "Início") {
            CatalogAdapter(
                rows,
                state.demo,
                fav,
                displayProgress.mapValues { it.value.positionMs },
                rowStates,
                onFocus,
                DetailsReference(this),
                ImportDialogReference(this),
                list.nextFocusDownId,
                visibleWatched,
                displayProgress.mapValues { it.value.durationMs },
                { emptyAction() },
                { entry -> openHomeFootball(entry) },
                { scheduleNowMs() },
            )
        } else {
            // Non-home tabs must produce exactly one row; any other count throws, which leads to
            // the error branch below.
            val selectedRow = rows.single()
            CatalogGridAdapter(
                selectedRow,
                state.demo,
                fav,
                visibleWatched,
                displayProgress.mapValues { it.value.positionMs },
                displayProgress.mapValues { it.value.durationMs },
                onFocus,
                DetailsReference(this),
                { focusTabs() },
                { loadMorePage() },
                { showPreviousPage() },
                { list.nextFocusDownId.takeIf { it != View.NO_ID }?.let { root.findViewById<View>(it)?.requestFocus() } },
                { emptyAction() },
            )
        }

        // A saved layout is restored only when the offset was not clamped, because it belongs to
        // the requested page; otherwise the list starts at the top.
        if (!restore || offset != requestedOffset) list.scrollToPosition(0)
        if (restore && offset == requestedOffset) savedLayout?.let { list.layoutManager?.onRestoreInstanceState(it) }
        if (restore && restoreFocus && offset == requestedOffset && restoreItem.isNotEmpty()) {
            restoreCardFocus(list, rows, restoreItem, restoreRow)
        } else if (focusResults || pendingResultsFocus) {
            // The pending flag is cleared so a deferred focus request is served only once.
            pendingResultsFocus = false
            focusFirstCard(true)
        }
        // Posting the refresh defers it until after the new adapter has been laid out.
        if (tab == "Início") list.post { refreshSchedule() }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so that a superseded load is not reported as a failure.
        throw error
    } catch (error: Exception) {
        // The error is shown only if this call is still the current load for the same list.
        if (revision == rowsRevision && catalog === list) {
            status?.text = "${catalogStatus(state)} · Não foi possível abrir esta página. Tente novamente."
            // pageOffset goes back to the page still on screen, so navigation matches what the
            // user sees.
            pageOffset = displayedPageOffset
            updatePageNavigation(displayedPageOffset, displayedPageCount, pageTotal)
        }
    }
}
