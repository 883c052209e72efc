/*
 * Builds the launcher's whole UI in code and swaps it in with setContentView: a profile picker, or
 * a tabbed catalogue shown as stacked rows on Início and as a paged grid elsewhere. The loaded
 * library, favourites, history, selected tab, group, query and page live in internal fields that
 * the action, adapter and collector classes of this package read and write. Long actions run
 * through work or transfer, which record workJob so onRestart does not reload on top of them.
 * Before any change of tab, kind, mode, group, query or page, captureNavigation must run so the
 * old screen's scroll and focus are saved under the old key; updateRows then reloads rows in a
 * coroutine, numbering each request with rowsRevision.
 */
package br.com.bravitro.ui

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.bravitro.background.EpgRefreshScheduler
import br.com.bravitro.background.SyncScheduler
import br.com.bravitro.data.AppRepository
import br.com.bravitro.data.ContentKind
import br.com.bravitro.data.EpgSourceInput
import br.com.bravitro.data.LibraryState
import br.com.bravitro.data.PlaybackProgress
import br.com.bravitro.data.Profile
import br.com.bravitro.data.StreamItem
import br.com.bravitro.data.TransferControl
import br.com.bravitro.sync.SyncCoordinator
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The launcher screen: the profiles screen while no profile is active (or when asked for), else
 * the catalogue with its tabs. The pieces it drives live in the other files of this package.
 */
class MainActivity : ComponentActivity() {
    /**
     * Set first thing in onCreate; every other method assumes it is set.
     */
    internal lateinit var repository: AppRepository
    /**
     * Null until refreshLibrary finishes its first load; renderProfiles, renderCatalog and
     * updateRows return early while it is null, and onRestart skips its reload.
     */
    internal var library: LibraryState? = null
    /**
     * These four lists are refreshed together by refreshLibrary; with no active profile favourites
     * and both histories are empty.
     */
    internal var deletedProfiles: List<Profile> = emptyList()
    internal var favorites: Set<String> = emptySet()
    internal var history: List<PlaybackProgress> = emptyList()
    internal var resumableHistory: List<PlaybackProgress> = emptyList()
    /**
     * The sync changes version already reflected on screen; onCreate seeds it before the first
     * load starts.
     */
    internal var lastSyncVersion = 0L
    /** Imports, profile changes and reloads; LibrarySyncCollector waits while it runs. */
    internal var workJob: Job? = null
    /**
     * Set by transfer; while it is non-null onRestart does not reload.
     */
    internal var activeTransfer: TransferControl? = null
    /**
     * The busy or progress dialog on screen; work dismisses whichever one is here before showing
     * its own.
     */
    internal var busy: AlertDialog? = null
    /**
     * The current content view; show replaces it, and focusTabs searches under it by view id.
     */
    internal lateinit var root: View
    /**
     * True while the profiles screen is shown; navigateBack and captureNavigation read it.
     */
    internal var profilesScreen = false

    /**
     * Views of the current catalogue screen, set by renderCatalog; renderProfiles clears the first
     * four, so updateRows and captureNavigation return early and async callbacks comparing against
     * these fields see that the screen was rebuilt.
     */
    internal var catalog: RecyclerView? = null
    internal var categoryRail: RecyclerView? = null
    internal var status: TextView? = null
    internal var pageBar: View? = null
    private var pageLabel: TextView? = null
    private var previousPage: Button? = null
    private var nextPage: Button? = null
    /**
     * The one-line text under the header that showFocusedItem fills with the focused card's title
     * and group.
     */
    private var focusedInfo: TextView? = null

    /** Saved list layout and focus per screen state (tab, kind, mode, group, term, page). */
    internal val navigation = mutableMapOf<String, NavigationState>()
    /**
     * Cleared together with navigation when a profile is opened.
     */
    internal val rowStates = mutableMapOf<String, Parcelable>()
    /**
     * Tab names double as keys: renderCatalog, kindForTab, catalogMode, navigateBack and the
     * saved-navigation key all match these exact strings.
     */
    internal var selectedTab = "Início"
    internal var selectedGroup = ""
    /**
     * Index of the first item of the page to request; the page buttons move it in steps of
     * CatalogGridSpec.PAGE_SIZE.
     */
    internal var pageOffset = 0
    /**
     * Id of the last focused card and key of its row, used when no saved state exists for the
     * current key.
     */
    internal var focusItem = ""
    internal var focusRow = ""
    internal var query = ""
    /**
     * Id of the selected tab button from the last renderCatalog, used by focusTabs.
     */
    internal var selectedTabViewId = View.NO_ID
    internal var homeFootball: HomeFootballRow? = null
    /**
     * Incremented by every updateRows call and passed along with that request.
     */
    internal var rowsRevision = 0L
    /**
     * Offset, item count and total of the page last shown; loadMorePage and showPreviousPage step
     * from these rather than from pageOffset, and updatePageNavigation writes pageTotal.
     */
    internal var displayedPageOffset = 0
    internal var displayedPageCount = 0
    internal var pageTotal = 0
    /**
     * Set when a page button asks for another page.
     */
    internal var pendingResultsFocus = false
    /**
     * Cancelled by every updateRows, so an older load stops when a newer one starts.
     */
    private var rowsJob: Job? = null
    /**
     * The football tick loop; refreshSchedule cancels any previous one before starting another.
     */
    private var scheduleJob: Job? = null
    /**
     * The last football row with the profile, team, guide revision and day it was built for;
     * footballSnapshot reuses it.
     */
    private var footballCache: HomeFootballCache? = null
    /** The kind chosen inside Favoritos and Buscar, and the mode chosen inside each kind tab. */
    private val tabKinds = mutableMapOf<String, ContentKind>()
    /**
     * Missing entries fall back in kindForTab to TV and in catalogMode to ALL.
     */
    private val tabModes = mutableMapOf<String, String>()
    /** The system document picker; registered before the activity starts, as it must be. */
    private val pickFile = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) importFile(uri)
    }

    /**
     * One saved screen position: the layout manager's saved state plus the focused item id and row
     * key.
     */
    internal class NavigationState(val layout: Parcelable?, val item: String, val row: String)

    class ChipHolder(val button: Button) : RecyclerView.ViewHolder(button)

    class ProfileHolder(view: LinearLayout, val avatar: ProfileAvatarView, val name: TextView) : RecyclerView.ViewHolder(view)

    /**
     * Nothing but an empty frame shows at first; the real first screen is drawn once the library
     * has loaded in workJob.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repository = AppRepository.get(this)
        root = FrameLayout(this).apply { setBackgroundColor(BACKGROUND) }
        setContentView(root)
        /**
         * Back always goes through navigateBack, which chooses between screens and finishing.
         */
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = navigateBack()
        })
        // Both schedulers ask for one refresh per app open; KEEP ignores repeated opens.
        EpgRefreshScheduler.onAppOpened(this)
        SyncScheduler.onAppOpened(this)
        /**
         * Its changes flow is collected below and its version read here.
         */
        val sync = SyncCoordinator.get(this)
        // The first load below reads everything, so only later versions need a reload.
        lastSyncVersion = sync.changesVersion()
        /**
         * Recorded as workJob so onRestart does not start a second reload during the first one.
         */
        workJob = lifecycleScope.launch {
            refreshLibrary()
            // Without an active profile the picker opens; otherwise the catalogue opens directly.
            if (library?.activeProfileId == null) renderProfiles() else renderCatalog()
        }
        /**
         * Every sync change goes to LibrarySyncCollector for as long as lifecycleScope lives,
         * which ends with the activity.
         */
        lifecycleScope.launch { sync.changes.collect(LibrarySyncCollector(this@MainActivity)) }
    }

    override fun onRestart() {
        super.onRestart()
        // Details and the player change favourites and progress; reload them on the way back.
        if (library == null || workJob?.isActive == true || activeTransfer != null) return
        workJob = lifecycleScope.launch {
            refreshLibrary()
            if (!profilesScreen && catalog != null) {
                // The current position is saved first, so updateRows can restore focus to the same
                // card after the reload.
                captureNavigation()
                updateRows(restoreCardFocus = true)
            }
        }
    }

    /**
     * Loads the library state and then the active profile's lists; library is assigned last, after
     * the lists that belong with it, so it only changes once they are ready.
     */
    internal suspend fun refreshLibrary() {
        val state = repository.load()
        val id = state.activeProfileId
        deletedProfiles = repository.deletedProfiles()
        favorites = if (id != null) repository.favorites(id) else emptySet()
        history = if (id != null) repository.history(id) else emptyList()
        resumableHistory = if (id != null) repository.resumeHistory(id) else emptyList()
        library = state
    }

    // ---- Profiles ----

    internal fun renderProfiles() {
        // Returns if nothing has loaded yet.
        val state = library ?: return
        // The catalogue views are dropped so updateRows, captureNavigation and async catalogue
        // work stop acting on a screen that is gone.
        catalog = null
        categoryRail = null
        status = null
        pageBar = null
        val screen = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundColor(BACKGROUND)
            setPadding(dp(48), dp(32), dp(48), dp(32))
        }
        // The back button shows only when a profile is active, since only then is there a
        // catalogue to return to.
        if (state.activeProfileId != null) {
            screen.addView(tvButton("Voltar", ProfilesBackReference(this)).apply {
                styleAsBackButton()
                tag = "profiles_back"
            }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { gravity = Gravity.START })
        }
        screen.addGap(height = 24)
        screen.addView(label("Quem vai assistir?", 30f, bold = true))
        screen.addGap(height = 8)
        screen.addView(label("Escolha um perfil ou crie um novo. Pressione e segure para editar.", 16f, MUTED))
        screen.addGap(height = 28)
        val rail = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@MainActivity, RecyclerView.HORIZONTAL, false)
            clipToPadding = false
            adapter = ProfileRailAdapter(state, this@MainActivity)
        }
        screen.addView(rail, LinearLayout.LayoutParams(WRAP_CONTENT, dp(190)))
        // The restore button appears only when the last load found removed profiles.
        if (deletedProfiles.isNotEmpty()) {
            screen.addGap(height = 16)
            screen.addView(tvButton("Restaurar perfil removido", TvIcon.REFRESH, RestoreProfileDialogReference(this)).apply {
                tag = "profiles_restore"
            }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        }
        screen.addGap(height = 16)
        screen.addView(tvButton("Conta e sincronização", TvIcon.SETTINGS) {
            startActivity(Intent(this, AccountActivity::class.java))
        }.apply { tag = "profiles_account" }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        show(screen)
        // Posted so the rail has laid out its first card before focus is asked for; an empty rail
        // leaves focus where it is.
        rail.post { rail.getChildAt(0)?.requestFocus() }
    }

    internal fun createProfileDialog() {
        val name = EditText(this).apply {
            hint = "Nome do perfil"
            tag = "profile_name"
            setSingleLine()
        }
        // Read through the lambda given to CreateProfileAction, so the avatar used is the one
        // picked last before Criar is pressed, or null if none was picked.
        var avatar: String? = null
        val preview = ProfileAvatarView(this)
        // The preview is rebound only after an avatar is picked, not as the name is typed; a blank
        // name shows as "?".
        fun previewProfile() = Profile("", name.text.toString().ifBlank { "?" }, SURFACE, avatar)
        preview.bind(previewProfile())
        val choose = tvButton("Escolher avatar", TvIcon.PROFILE) {
            avatarPicker(this, previewProfile()) { id ->
                avatar = id
                preview.bind(previewProfile())
            }.show()
        }.apply { tag = "profile_avatar_choose" }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(8), dp(24), 0)
            addView(name)
            addGap(height = 12)
            addView(LinearLayout(this@MainActivity).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(preview, LinearLayout.LayoutParams(dp(56), dp(56)))
                addGap(width = 12)
                addView(choose)
            })
        }
        AlertDialog.Builder(this).setTitle("Criar perfil").setView(box)
            .setPositiveButton("Criar") { _, _ ->
                work("Criando perfil…", CreateProfileAction(this, name.text.toString()) { avatar })
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Selects the profile, reloads, then resets tab, group, page, focus, query, saved navigation
     * and the football row before drawing the catalogue, so nothing from the previous profile's
     * screens is restored.
     */
    internal fun openProfile(profile: Profile) {
        work("Abrindo perfil…") {
            repository.selectProfile(profile.id)
            refreshLibrary()
            profilesScreen = false
            selectedTab = "Início"; selectedGroup = ""; pageOffset = 0; focusItem = ""; query = ""
            navigation.clear(); rowStates.clear(); homeFootball = null
            renderCatalog()
        }
    }

    internal fun openProfileSettings(profile: Profile) {
        AlertDialog.Builder(this).setTitle(profile.name)
            .setItems(arrayOf("Renomear", "Trocar avatar", "Remover perfil")) { _, which ->
                when (which) {
                    // which is the index of the tapped item: 0 renames, 1 changes the avatar, and
                    // anything else is Remover perfil, which asks for a confirmation before
                    // deleting.
                    0 -> renameProfileDialog(profile)
                    1 -> avatarPicker(this, profile) { id ->
                        work("Salvando…") {
                            repository.updateProfileAvatar(profile.id, id)
                            refreshAfterProfileSettings()
                        }
                    }.show()
                    else -> AlertDialog.Builder(this).setTitle("Remover ${profile.name}?")
                        .setMessage("O perfil pode ser restaurado depois nesta tela.")
                        .setPositiveButton("Remover") { _, _ ->
                            work("Removendo…") {
                                repository.deleteProfile(profile.id)
                                refreshAfterProfileSettings()
                            }
                        }
                        .setNegativeButton("Cancelar", null).show()
                }
            }
            .setNegativeButton("Voltar", null)
            .show()
    }

    private fun renameProfileDialog(profile: Profile) {
        val name = EditText(this).apply {
            setText(profile.name)
            setSingleLine()
        }
        AlertDialog.Builder(this).setTitle("Renomear perfil").setView(name)
            .setPositiveButton("Salvar") { _, _ ->
                work("Salvando…") {
                    repository.renameProfile(profile.id, name.text.toString())
                    refreshAfterProfileSettings()
                }
            }
            .setNegativeButton("Cancelar", null).show()
    }

    internal fun restoreProfileDialog() {
        // The list is captured so the tapped index refers to the names that were shown, even if
        // deletedProfiles is replaced before the tap.
        val removed = deletedProfiles
        if (removed.isEmpty()) return
        AlertDialog.Builder(this).setTitle("Restaurar perfil")
            .setItems(removed.map { it.name }.toTypedArray()) { _, index ->
                work("Restaurando…") { restoreProfileRefresh(removed, index) }
            }
            .setNegativeButton("Cancelar", null).show()
    }

    /**
     * From profiles with an active profile, back returns to the catalogue; in the catalogue any
     * tab but Início goes to Início; everything else finishes. Example: on Filmes, back goes to
     * Início, and a second back finishes the activity.
     */
    internal fun navigateBack() {
        val active = library?.activeProfileId != null
        when {
            profilesScreen && active -> renderCatalog()
            !profilesScreen && active && selectedTab != "Início" -> selectTab("Início")
            else -> finish()
        }
    }

    // ---- Catalogue ----

    internal fun renderCatalog() {
        // Rebuilds the whole catalogue screen for selectedTab, stores its views in the fields,
        // then asks for categories and rows in coroutines; returns before the first load.
        val state = library ?: return
        // Drawing the catalogue always leaves the profiles screen.
        profilesScreen = false
        val tab = selectedTab
        val screen = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(BACKGROUND)
            setPadding(dp(32), dp(18), dp(32), dp(12))
        }
        val header = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        val tabs = listOf(
            "Início" to TvIcon.HOME, "TV" to TvIcon.TV, "Filmes" to TvIcon.MOVIES, "Séries" to TvIcon.SERIES,
            "Favoritos" to TvIcon.HEART, "Buscar" to TvIcon.SEARCH, "Futebol" to TvIcon.FOOTBALL, "Perfis" to TvIcon.PROFILE,
        )
        for ((name, icon) in tabs) {
            // Futebol opens another activity and Perfis swaps in the profiles screen, so neither
            // becomes selectedTab; pressing the tab already selected does nothing.
            val button = tvButton(name, icon) {
                when (name) {
                    "Futebol" -> openSchedule()
                    "Perfis" -> { captureNavigation(); profilesScreen = true; renderProfiles() }
                    else -> if (name != selectedTab) selectTab(name)
                }
            }.apply {
                tag = "catalog_tab:$name"
                isSelected = name == tab
            }
            // Remembered for focusTabs, which runs below once the screen is shown.
            if (name == tab) selectedTabViewId = button.id
            header.addView(button, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginEnd = dp(6) })
        }
        screen.addView(header)
        val status = label(catalogStatus(state), 13f, MUTED).apply { setPadding(dp(4), dp(6), 0, 0) }
        // "Minha lista" and the badge sit on the status line: eight tabs fill a TV's 960 dp width.
        screen.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(status, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(tvButton("Minha lista", TvIcon.UPLOAD, ImportDialogReference(this@MainActivity)).apply {
                tag = "catalog_import"
            }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginEnd = dp(8) })
            addView(ProfileBadge(this@MainActivity).apply {
                bind(state.profiles.firstOrNull { it.id == state.activeProfileId })
            }, LinearLayout.LayoutParams(dp(180), WRAP_CONTENT))
        })
        val focused = label("", 15f).apply {
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setPadding(dp(4), dp(2), 0, dp(4))
        }
        screen.addView(focused)
        val filters = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        // Every tab but Início gets a Voltar button before its segments.
        if (tab != "Início") {
            filters.addView(tvButton("Voltar", CatalogBackReference(this)).apply { styleAsBackButton() })
            filters.addGap(width = 8)
        }
        addSegments(filters, tab)
        var rail: RecyclerView? = null
        // Buscar gets a text field and a group button instead of a category rail, the other
        // non-home tabs get a horizontal chip rail, and Início gets neither, so rail stays null
        // there.
        if (tab == "Buscar") {
            filters.addView(EditText(this).apply {
                tag = "catalog_search"
                hint = "Buscar por nome"
                setSingleLine()
                setText(query)
                setTextColor(android.graphics.Color.WHITE)
                setHintTextColor(MUTED)
                // Events that leave the text equal to query are ignored. captureNavigation must
                // run before query changes, since the saved key includes the trimmed query; the
                // page goes back to the first and the reload is debounced while typing.
                doAfterTextChanged { text ->
                    val value = text?.toString().orEmpty()
                    if (value == query) return@doAfterTextChanged
                    captureNavigation()
                    query = value
                    resetPage()
                    updateRows(debounce = true)
                }
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            filters.addGap(width = 8)
            filters.addView(tvButton(selectedGroup.ifEmpty { "Todas as categorias" }, TvIcon.FILTER, ChooseSearchGroupAction(this)).apply {
                tag = "catalog_search_group"
            })
        } else if (tab != "Início") {
            rail = RecyclerView(this).apply {
                layoutManager = LinearLayoutManager(this@MainActivity, RecyclerView.HORIZONTAL, false)
                itemAnimator = null
            }
            filters.addView(rail, LinearLayout.LayoutParams(0, dp(44), 1f))
        }
        // Início has no filters, so the filter row is added only when something was put in it.
        if (filters.childCount > 0) {
            screen.addView(filters, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(8) })
        }
        val list = RecyclerView(this).apply {
            tag = "catalog_list"
            clipToPadding = false
            descendantFocusability = android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS
            // Início shows stacked rows in a vertical list; other tabs show one grid whose span
            // sizes come from CatalogSpanSizeLookup.
            if (tab == "Início") {
                layoutManager = LinearLayoutManager(this@MainActivity)
            } else {
                layoutManager = GridLayoutManager(this@MainActivity, CatalogGridSpec.COLUMNS).also {
                    it.spanSizeLookup = CatalogSpanSizeLookup(this)
                }
            }
        }
        screen.addView(list, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        val previous = tvButton("Página anterior", TvIcon.CHEVRON_LEFT) { showPreviousPage() }.apply { tag = "catalog_page_previous" }
        val next = tvButton("Próxima página", TvIcon.CHEVRON_RIGHT) { loadMorePage() }.apply { tag = "catalog_page_next" }
        val counter = label("", 14f, MUTED).apply { gravity = Gravity.CENTER }
        val bar = LinearLayout(this).apply {
            gravity = Gravity.CENTER
            // Hidden until updatePageNavigation finds more than one page.
            visibility = View.GONE
            addView(previous)
            addView(counter, LinearLayout.LayoutParams(dp(260), WRAP_CONTENT))
            addView(next)
        }
        screen.addView(bar, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        // Stored before show so focusTabs, updateCategories and updateRows below, and later async
        // work, act on this screen.
        catalog = list
        categoryRail = rail
        this.status = status
        focusedInfo = focused
        pageBar = bar
        pageLabel = counter
        previousPage = previous
        nextPage = next
        show(screen)
        // Focus starts on the selected tab; the row load asked for below is given restoreCardFocus
        // and may move it to a card.
        focusTabs()
        updateCategories()
        updateRows(restoreCardFocus = true)
    }

    /** Kind tabs choose a mode; Favoritos and Buscar choose the kind they list. */
    private fun addSegments(filters: LinearLayout, tab: String) {
        val options: List<Pair<String, String>> = when (tab) {
            "Início" -> return
            "Favoritos", "Buscar" -> listOf("TV" to "TV", "MOVIE" to "Filmes", "SERIES" to "Séries")
            else -> listOf("ALL" to "Todos", "CONTINUE" to if (tab == "TV") "Recentes" else "Continuar", "FAVORITES" to "Favoritos")
        }
        val kindChoice = tab == "Favoritos" || tab == "Buscar"
        for ((value, text) in options) {
            // A segment is selected when its value equals the stored kind's name or the stored
            // mode; with nothing stored that is TV or ALL.
            val selected = if (kindChoice) kindForTab(tab).name == value else catalogMode(tab) == value
            filters.addView(tvButton(text) {
                captureNavigation()
                // ContentKind.valueOf accepts these values because they are written as the enum
                // names TV, MOVIE and SERIES.
                if (kindChoice) tabKinds[tab] = ContentKind.valueOf(value) else tabModes[tab] = value
                // A new kind or mode clears the group and page, so the new choice starts
                // unfiltered on its first page.
                selectedGroup = ""
                resetPage()
                renderCatalog()
            }.apply {
                tag = "catalog_${if (kindChoice) "kind" else "mode"}:$value"
                isSelected = selected
            }, LinearLayout.LayoutParams(WRAP_CONTENT, dp(44)).apply { marginEnd = dp(6) })
        }
        filters.addGap(width = 10)
    }

    private fun show(view: View) {
        // root must follow the content view, since focusTabs searches under it.
        root = view
        setContentView(view)
    }

    /**
     * Saves the old tab's position under its own key before the fields change, then resets group,
     * page and focus; a state saved earlier for the new tab's key is still found by updateRows.
     */
    private fun selectTab(tab: String) {
        captureNavigation()
        selectedTab = tab
        selectedGroup = ""
        pageOffset = 0
        focusItem = ""
        focusRow = ""
        renderCatalog()
    }

    /**
     * The three kind tabs map to a fixed kind; Favoritos, Buscar and any other name use the kind
     * stored in tabKinds, TV by default.
     */
    internal fun kindForTab(tab: String): ContentKind = when (tab) {
        "TV" -> ContentKind.TV
        "Filmes" -> ContentKind.MOVIE
        "Séries" -> ContentKind.SERIES
        else -> tabKinds[tab] ?: ContentKind.TV
    }

    /**
     * Example: Filmes with no stored mode gives ALL; Favoritos always gives FAVORITES, whatever
     * tabModes holds.
     */
    internal fun catalogMode(tab: String): String = when (tab) {
        "Início" -> "HOME"
        "Favoritos" -> "FAVORITES"
        "Buscar" -> "SEARCH"
        else -> tabModes[tab] ?: "ALL"
    }

    /**
     * Example: an item count of 1 gives the source label then "· 1 item"; a count of 3 gives "· 3
     * itens".
     */
    internal fun catalogStatus(state: LibraryState): String =
        "${state.sourceLabel} · ${state.itemCount} ${if (state.itemCount == 1) "item" else "itens"}"

    /**
     * Example: Filmes, mode ALL, no group, empty query, offset 0 gives "Filmes|MOVIE|ALL|||0". The
     * query is trimmed, so "abc" and "abc " share one saved state.
     */
    private fun navigationKey() =
        "$selectedTab|${kindForTab(selectedTab)}|${catalogMode(selectedTab)}|$selectedGroup|${query.trim()}|$pageOffset"

    /**
     * Nothing is saved without a catalogue or while the profiles screen shows.
     */
    internal fun captureNavigation() {
        val list = catalog ?: return
        if (profilesScreen) return
        (list.adapter as? CatalogAdapter)?.captureStates(list)
        // Home adapters capture their row states first; then the list's layout state and the
        // current focus keys go under the current key, replacing any older entry.
        navigation[navigationKey()] = NavigationState(list.layoutManager?.onSaveInstanceState(), focusItem, focusRow)
    }

    internal fun resetPage() {
        pageOffset = 0
    }

    /**
     * Loads groups for the tab's kind, limited to favourites when the tab or its mode is about
     * favourites; a failed load leaves only the chip for all groups.
     */
    internal fun updateCategories() {
        val rail = categoryRail ?: return
        val tab = selectedTab
        val kind = kindForTab(tab)
        val scoped = tab == "Favoritos" || catalogMode(tab) == "FAVORITES"
        lifecycleScope.launch {
            val groups = try {
                repository.groups(kind, if (scoped) favorites else null)
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine stops as asked instead of filling the
                // rail with an empty list.
                throw error
            } catch (_: Exception) {
                emptyList()
            }
            // A result that arrives after the rail was replaced or the tab changed is dropped.
            if (rail !== categoryRail || selectedTab != tab) return@launch
            // The leading empty string is the chip for no group filter, matching selectedGroup's
            // empty default.
            rail.adapter = CategoryChipAdapter(listOf("") + groups, this@MainActivity, tab, kind, rail)
        }
    }

    /**
     * resetPlayButton is LibrarySyncCollector's: this screen has no play button of its own, so a
     * reload only rebuilds the rows.
     */
    internal fun updateRows(
        resetPlayButton: Boolean = false,
        restoreCardFocus: Boolean = false,
        debounce: Boolean = false,
        focusResults: Boolean = false,
    ) {
        // Every input is read now, before the coroutine starts, so later field changes do not
        // alter this request.
        val list = catalog ?: return
        val state = library ?: return
        val revision = ++rowsRevision
        // A state saved for the current key wins over focusItem and focusRow, and whether one
        // exists is passed as its own flag.
        val saved = navigation[navigationKey()]
        val tab = selectedTab
        // The previous load is cancelled before the new one is launched.
        rowsJob?.cancel()
        rowsJob = lifecycleScope.launch {
            updateRowsPage(
                debounce, pageOffset, tab, kindForTab(tab), catalogMode(tab),
                history, resumableHistory, history + resumableHistory, favorites, state, revision, list,
                selectedGroup, query.trim(), saved != null, saved?.layout, restoreCardFocus,
                saved?.item ?: focusItem, saved?.row ?: focusRow, focusResults,
            )
        }
    }

    /**
     * Keeps, for each item id, the entry with the highest updatedAt. Example: two entries for one
     * id at 100 and 250 give the one at 250; an empty list gives an empty map.
     */
    internal fun recentProgressMap(progress: List<PlaybackProgress>): Map<String, PlaybackProgress> =
        progress.groupBy { it.itemId }.mapValues { (_, entries) -> entries.maxBy { it.updatedAt } }

    internal fun updatePageNavigation(offset: Int, count: Int, total: Int) {
        pageTotal = total
        // Pages are total over PAGE_SIZE rounded up. Example if PAGE_SIZE were 50: total 120 gives
        // 3 pages, and offset 50 reads "Página 2 de 3 · 120 itens"; at offset 100 with 20 items,
        // next is disabled since 120 is not below 120.
        val pages = (total + CatalogGridSpec.PAGE_SIZE - 1) / CatalogGridSpec.PAGE_SIZE
        pageBar?.visibility = if (pages > 1) View.VISIBLE else View.GONE
        pageLabel?.text = "Página ${offset / CatalogGridSpec.PAGE_SIZE + 1} de $pages · $total itens"
        // Previous works past the first page; next works while items remain after this page.
        previousPage?.isEnabled = offset > 0
        nextPage?.isEnabled = offset + count < total
        // The grid's last row moves down to the page bar (updateRowsPage's onDown reads this id).
        catalog?.nextFocusDownId = when {
            pages <= 1 -> View.NO_ID
            nextPage?.isEnabled == true -> nextPage?.id ?: View.NO_ID
            else -> previousPage?.id ?: View.NO_ID
        }
    }

    /**
     * Steps from the page actually shown, not from pageOffset, and returns on the last page.
     */
    internal fun loadMorePage() {
        if (displayedPageOffset + displayedPageCount >= pageTotal) return
        captureNavigation()
        pageOffset = displayedPageOffset + CatalogGridSpec.PAGE_SIZE
        pendingResultsFocus = true
        updateRows()
    }

    internal fun showPreviousPage() {
        if (displayedPageOffset == 0) return
        captureNavigation()
        // Clamped at zero, so an offset smaller than one page still lands on the first page.
        pageOffset = (displayedPageOffset - CatalogGridSpec.PAGE_SIZE).coerceAtLeast(0)
        pendingResultsFocus = true
        updateRows()
    }

    internal fun chooseSearchGroup() {
        // Always uses the kind chosen inside Buscar; index 0 of the list is the empty group, shown
        // as Todas as categorias.
        val kind = kindForTab("Buscar")
        lifecycleScope.launch {
            val groups = listOf("") + repository.groups(kind)
            AlertDialog.Builder(this@MainActivity).setTitle("Categoria da busca")
                .setItems(groups.map { it.ifEmpty { "Todas as categorias" } }.toTypedArray()) { _, index ->
                    captureNavigation()
                    selectedGroup = groups[index]
                    resetPage()
                    renderCatalog()
                }
                .setNegativeButton("Cancelar", null).show()
        }
    }

    /** The empty row's button: its label comes from buildCatalogRows for the same three cases. */
    internal fun emptyAction() {
        // Buscar clears query and group and redraws; Favoritos opens the tab of the kind being
        // viewed; the kind tabs move focus to the filters.
        when (selectedTab) {
            "Buscar" -> {
                captureNavigation()
                query = ""
                selectedGroup = ""
                resetPage()
                renderCatalog()
            }
            "Favoritos" -> selectTab(when (kindForTab("Favoritos")) {
                ContentKind.TV -> "TV"
                ContentKind.MOVIE -> "Filmes"
                ContentKind.SERIES -> "Séries"
            })
            else -> focusCatalogFilters()
        }
    }

    /**
     * Tries the chip for the current group, then the rail's first child, and falls back to the
     * tabs when neither takes focus, as on Buscar, which has no rail.
     */
    internal fun focusCatalogFilters() {
        val rail = categoryRail
        val chip = rail?.findViewWithTag<View>("catalog_category:$selectedGroup") ?: rail?.getChildAt(0)
        if (chip?.requestFocus() != true) focusTabs()
    }

    internal fun focusTabs() {
        // Nothing happens before a catalogue has been drawn, when the id is still NO_ID.
        if (selectedTabViewId != View.NO_ID) root.findViewById<View>(selectedTabViewId)?.requestFocus()
    }

    internal fun focusFirstCard(scrollToStart: Boolean) {
        val list = catalog ?: return
        if (scrollToStart) list.scrollToPosition(0)
        // Posted so the request waits for layout, and skipped if the catalogue was replaced
        // meanwhile.
        list.post { if (catalog === list) list.requestFocus() }
    }

    /**
     * Home lists give their rows; a grid's single row is wrapped in a list; any other adapter
     * gives null.
     */
    internal fun catalogRows(list: RecyclerView): List<CatalogRow>? =
        (list.adapter as? CatalogAdapter)?.currentRows ?: (list.adapter as? CatalogGridAdapter)?.row?.let(::listOf)

    internal fun showFocusedItem(rows: List<CatalogRow>, rowId: String, itemId: String) {
        // The item is looked up in its own row first, then in any row, since one item can appear
        // in several rows; when it is not found the line is cleared.
        val item = rows.firstOrNull { it.key == rowId }?.items?.firstOrNull { it.id == itemId }
            ?: rows.asSequence().flatMap { it.items }.firstOrNull { it.id == itemId }
        focusedInfo?.text = item?.let { "${it.title} · ${it.group}" }.orEmpty()
    }

    internal fun restoreCardFocus(list: RecyclerView, rows: List<CatalogRow>, item: String, row: String) {
        // On home the list scrolls to the saved row; in a grid, to the saved item's position.
        // After layout the card tagged with the item id gets focus, or else the first card.
        rows.indexOfFirst { it.key == row }.takeIf { it >= 0 && list.adapter is CatalogAdapter }?.let(list::scrollToPosition)
        (list.adapter as? CatalogGridAdapter)?.row?.items?.indexOfFirst { it.id == item }?.takeIf { it >= 0 }?.let(list::scrollToPosition)
        list.post {
            if (catalog !== list) return@post
            if (list.findViewWithTag<View>(item)?.requestFocus() != true) focusFirstCard(false)
        }
    }

    // ---- Opening other screens ----

    /** DetailsActivity reads the item id from the "itemId" extra. */
    internal fun details(item: StreamItem) {
        startActivity(Intent(this, DetailsActivity::class.java).putExtra("itemId", item.id))
    }

    internal fun openSchedule() {
        startActivity(Intent(this, FootballActivity::class.java))
    }

    /** A broadcast opens its first TV channel; without one the schedule opens. */
    internal fun openHomeFootball(entry: HomeFootballEntry) {
        // Only TV channels count; a broadcast listing none opens the schedule as well.
        entry.broadcast.channels.firstOrNull { it.kind == ContentKind.TV }?.let(::details) ?: openSchedule()
    }

    /** "Minha lista": import by URL (inline feedback, kept for a retry), by file, the demo, and the EPG. */
    internal fun importDialog() {
        val address = EditText(this).apply {
            hint = "Endereço da lista M3U (http:// ou https://)"
            tag = "import_url"
            setSingleLine()
        }
        val feedback = label("", 14f, ERROR).apply {
            tag = "import_feedback"
            visibility = View.GONE
        }
        // Its click listener is set below, once the dialog exists to pass to importUrl.
        val importButton = tvButton("Importar", TvIcon.UPLOAD) {}.apply { tag = "import_url_button" }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(8), dp(24), 0)
            addView(address)
            addView(feedback)
            addGap(height = 8)
            addView(importButton)
            addGap(height = 16)
        }
        val dialog = AlertDialog.Builder(this).setTitle("Minha lista").setView(box)
            .setNegativeButton("Fechar", null).create()
        // The button is disabled and old feedback hidden before the transfer starts; importUrl
        // receives both along with the dialog.
        importButton.setOnClickListener {
            val url = address.text.toString()
            importButton.isEnabled = false
            feedback.visibility = View.GONE
            transfer("Importando lista…") { control -> importUrl(control, url, dialog, feedback, importButton) }
        }
        // Each option closes this dialog before acting.
        for ((text, icon, action) in listOf(
            Triple("Escolher arquivo M3U", TvIcon.LIBRARY) { pickFile.launch(M3U_TYPES) },
            Triple("Lista de demonstração", TvIcon.PLAY) { work("Carregando demonstração…", LoadDemoAction(this)) },
            Triple("Programação EPG", TvIcon.CALENDAR) { epgDialog() },
        )) {
            box.addView(tvButton(text, icon) {
                dialog.dismiss()
                action()
            }.apply { tag = "import_option:$text" }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(8) })
        }
        dialog.show()
    }

    /** Minha lista → Programação EPG: the saved address and summary, then the guide's configuration. */
    internal fun epgDialog() {
        val address = EditText(this).apply {
            hint = "Endereço XMLTV ou link get.php"
            tag = "epg_url"
            setSingleLine()
        }
        val summary = label("", 14f, MUTED).apply { tag = "epg_summary" }
        val feedback = label("", 14f, ERROR).apply {
            tag = "epg_feedback"
            visibility = View.GONE
        }
        val button = tvButton("Atualizar programação", TvIcon.CALENDAR) {}.apply { tag = "epg_configure" }
        val dialog = AlertDialog.Builder(this).setTitle("Programação EPG").setView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(8), dp(24), 0)
            addView(summary)
            addGap(height = 8)
            addView(address)
            addView(feedback)
            addGap(height = 8)
            addView(button)
        }).setNegativeButton("Fechar", null).show()
        // The saved address and summary load in a coroutine after the dialog is on screen.
        lifecycleScope.launch(block = EpgSummaryAction(this, dialog, address, summary))
        button.setOnClickListener {
            val input = address.text.toString()
            // EpgConfigureAction words every failure alike, so the address's own check runs first
            // and its refusal is shown as it is.
            val refusal = try {
                // Only IllegalArgumentException counts as a refusal, and its message is shown as
                // written.
                EpgSourceInput.parse(input)
                null
            } catch (error: IllegalArgumentException) {
                error.message
            }
            feedback.text = refusal.orEmpty()
            feedback.visibility = if (refusal == null) View.GONE else View.VISIBLE
            if (refusal != null) return@setOnClickListener
            button.isEnabled = false
            transfer("Atualizando programação…", EpgConfigureAction(this, input, dialog, feedback, button))
        }
    }

    /**
     * Runs [action] through runTransfer under a new TransferControl, with its own progress dialog
     * (runTransfer always dismisses it) whose button cancels the transfer.
     */
    private fun transfer(title: String, action: suspend (TransferControl) -> Unit) {
        // lateinit because the progress callback refers to the dialog, which is created after the
        // control.
        lateinit var progress: AlertDialog
        val control = TransferControl(onProgress = { step ->
            val text = step.stage + if (step.items > 0) " · ${step.items} itens" else ""
            runOnUiThread { progress.setMessage(text) }
        })
        progress = AlertDialog.Builder(this).setTitle(title).setMessage("Preparando…").setCancelable(false)
            .setNegativeButton("Cancelar") { _, _ -> control.cancel() }.show()
        // busy, activeTransfer and workJob are all set, so onRestart skips its reload and the next
        // work call dismisses this dialog.
        busy = progress
        activeTransfer = control
        workJob = lifecycleScope.launch { runTransfer(action, control, progress) }
    }

    /**
     * The URI comes from pickFile's result.
     */
    private fun importFile(uri: Uri) = transfer("Importando arquivo…", ImportFileAction(this, uri))

    // ---- Football row ----

    internal fun scheduleNowMs(): Long = NowMillis()

    /** The favourite team's broadcasts today and tomorrow, cached until one ends or the day ends. */
    internal suspend fun footballSnapshot(profileId: String, nowMs: Long, force: Boolean): HomeFootballRow? {
        // Reads the profile's favourite team and today's window before checking the cache.
        val team = repository.viewerPreferences(profileId).favoriteTeam
        val (dayStart, dayEnd) = ProgrammeUiClock.dayWindow(nowMs)
        val revision = repository.epgRefreshStatus(nowMs).revision
        // A cached row for the same profile, team, guide revision and day that still matches at
        // nowMs is reused, unless force is set.
        footballCache?.takeIf { !force && it.matches(profileId, team, revision, dayStart, nowMs) }?.let { return it.row }
        val (tomorrowStart, tomorrowEnd) = ProgrammeUiClock.dayWindow(nowMs, 1)
        // Both days are read inside one try, so a failure on either leaves neither list.
        val (today, tomorrow) = try {
            repository.footballBroadcasts(dayStart, dayEnd, favoriteOnly = true, favoriteTeam = team).broadcasts to
                repository.footballBroadcasts(tomorrowStart, tomorrowEnd, favoriteOnly = true, favoriteTeam = team).broadcasts
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // An unreadable guide keeps the row already built for this profile, team, guide and day.
            return footballCache?.takeIf { it.matchesContext(profileId, team, revision, dayStart, nowMs) }?.row
        }
        val entries = HomeFootball.select(team, today, tomorrow, nowMs)
        // With no entries there is no row, and that null is cached like a row.
        val row = if (entries.isEmpty()) null else HomeFootballRow(
            team, entries, nowMs, revision, "Hoje e amanhã nos canais da sua lista · horário de Brasília", dayStart,
        )
        footballCache = HomeFootball.cache(profileId, team, revision, dayStart, nowMs, dayEnd, row)
        return row
    }

    /** Ticks the football cards and swaps the row when its cache runs out. */
    internal fun refreshSchedule() {
        // Only one loop runs; it ends when the catalogue is replaced, the adapter is not the home
        // adapter, or no profile is active.
        scheduleJob?.cancel()
        val list = catalog ?: return
        scheduleJob = lifecycleScope.launch {
            while (catalog === list) {
                // Waits until the next clock tick rather than a fixed interval.
                delay(ProgrammeUiClock.nextTickDelayMs(scheduleNowMs()))
                val adapter = list.adapter as? CatalogAdapter ?: return@launch
                val profileId = library?.activeProfileId ?: return@launch
                val snapshot = footballSnapshot(profileId, scheduleNowMs(), false)
                // The card that holds focus stays in the row, so a refresh does not move focus.
                val fresh = footballCache?.let {
                    HomeFootball.retainFocused(homeFootball, snapshot, list.findFocus()?.tag as? String, it.dayStartMs, it.revision)
                } ?: snapshot
                // The adapter gets a new row only when it differs; the cards are ticked on every
                // pass.
                if (fresh != homeFootball) {
                    homeFootball = fresh
                    adapter.updateFootball(fresh)
                }
                adapter.tickFootball(list)
            }
        }
    }

    // ---- Feedback ----

    /** Shows a busy dialog and runs [action] through performWithBusy, which dismisses it. */
    private fun work(message: String, action: suspend () -> Unit) {
        // Any older busy dialog is dismissed first, so only the newest one shows.
        busy?.dismiss()
        busy = AlertDialog.Builder(this).setMessage(message).setCancelable(false).show()
        // Recorded as workJob, so onRestart skips its reload while the action runs.
        workJob = lifecycleScope.launch { performWithBusy(action) }
    }

    internal fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    internal fun showError(message: String) {
        AlertDialog.Builder(this).setTitle("Não foi possível concluir").setMessage(message)
            .setPositiveButton("OK", null).show()
    }

    /**
     * Example: (1, 12) gives "1 canal vinculado · 12 programas".
     */
    internal fun epgCounts(boundChannels: Int, programmeCount: Int): String =
        "$boundChannels ${if (boundChannels == 1) "canal vinculado" else "canais vinculados"} · " +
            "$programmeCount ${if (programmeCount == 1) "programa" else "programas"}"

    private companion object {
        /**
         * Text colour of the import and EPG feedback lines.
         */
        val ERROR = android.graphics.Color.rgb(255, 180, 171)
        /** M3U playlists as providers and file managers label them. */
        val M3U_TYPES = arrayOf("audio/x-mpegurl", "audio/mpegurl", "application/x-mpegurl", "application/vnd.apple.mpegurl", "text/plain", "application/octet-stream")
    }
}
