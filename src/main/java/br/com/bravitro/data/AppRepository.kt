/*
 * Fronts the catalogue and viewing stores, both opened with keys kept in no-backup files, behind
 * suspend calls. Reads and writes go through io, which holds the store lock, while network work
 * runs in transferBlock, which holds transfers; only the parse into the store enters io.
 * Construction wipes the raw key arrays, seeds the viewing store, aligns its sync epoch with the
 * catalogue on disk and pages classification repairs into favourites. Profile and viewing changes
 * go through mutation, which asks SyncScheduler for a sync after each successful write. Before
 * each sync batch and after each sync response, bindSyncContent matches queued and remote contents
 * with catalogue items inside the same lock.
 */
package br.com.bravitro.data

import android.content.Context
import android.net.Uri
import br.com.bravitro.background.SyncScheduler
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

/**
 * The facade every screen and worker calls. One instance per process holds both encrypted stores;
 * store work runs under [mutex] (see IoBlock) and downloads under [transfers] (see TransferBlock).
 */
class AppRepository private constructor(context: Context) {
    /**
     * The application context is kept so the process-wide instance never holds on to the Activity
     * that first asked for it.
     */
    private val appContext = context.applicationContext
    internal val catalog: CatalogStore
    internal val viewing: ViewingStore

    /** Encrypts the staged downloads (StagedCatalog, StagedGuide) under cacheDir. */
    internal val stagingKey: SecretKey
    /**
     * mkdirs runs on every read, so a cache directory the system has cleared is recreated before
     * StagedCatalog or StagedGuide writes into it.
     */
    internal val stagingDir: File get() = File(appContext.cacheDir, "staging").apply { mkdirs() }

    /** Held by one download at a time: imports, EPG configuration and the background refresh. */
    val transfers = Mutex()

    /**
     * refreshEpgIfNeeded turns this into a BUSY result instead of a failure, so a running import
     * never counts as a failed guide refresh.
     */
    class TransferBusyException : IllegalStateException("Outra transferência está em andamento.")

    init {
        // Keys live in no-backup storage, so neither backups nor device transfers carry them.
        val keys = File(appContext.noBackupFilesDir, "keys").apply { mkdirs() }
        // The raw key array is zeroed in finally whether or not the store opens; an IO error while
        // reading or saving the key file stops construction with that exception.
        catalog = secret(File(keys, "catalog.key"), 32).let { key ->
            try { CatalogStore(appContext, key) } finally { key.fill(0) }
        }
        viewing = secret(File(keys, "viewing.key"), 32).let { key ->
            try { ViewingStore(appContext, key) } finally { key.fill(0) }
        }
        // SecretKeySpec keeps its own copy of the bytes, so zeroing the array afterwards leaves
        // stagingKey usable.
        stagingKey = secret(File(keys, "staging.key"), 32).let { key ->
            try { SecretKeySpec(key, "AES") } finally { key.fill(0) }
        }
        // First open of the viewing store: the catalogue's legacy watched rows move over once
        // (ViewingStore keeps a flag); there is no legacy profile file to read.
        viewing.seed(emptyMap(), { catalog.item(it)?.kind }, { catalog.item(it)?.let(::favoriteKey) }, watchedForwarder(catalog))
        // The sync state starts from the catalogue on disk, imported or not, so a catalogue
        // namespace can be confirmed before any import.
        viewing.observeCatalogueEpoch(catalog.syncCatalogueEpoch())
        // Favourites follow the items that the catalogue's migrations reclassified.
        var after = 0L
        // Repairs come in pages keyed by row id: the last row id of each page becomes the cursor
        // for the next call, and an empty page ends the loop. For example, a page ending at row 40
        // makes the next call start after 40.
        while (true) {
            val repairs = catalog.classificationRepairs(after)
            if (repairs.isEmpty()) break
            viewing.reconcileClassifications(repairs)
            after = repairs.last().rowId
        }
    }

    /** Lets the sync state follow the catalogue that was imported last (replace writes a new epoch). */
    suspend fun refreshCatalogue() = io { viewing.observeCatalogueEpoch(catalog.syncCatalogueEpoch()) }

    /**
     * The background refresh: the policy decides unless [force]; a transfer already running makes
     * it BUSY, and a failure keeps the saved guide and schedules the next try.
     */
    suspend fun refreshEpgIfNeeded(force: Boolean, control: TransferControl): EpgRefreshResult {
        // The time is read once, so the stored status and the policy's decision are judged at the
        // same instant.
        val now = System.currentTimeMillis()
        val status = io { catalog.epgRefreshStatus(now) }
        val decision = EpgRefreshPolicy.decision(status, now)
        // NO_SOURCE always ends here, even when forced. Without force, only a REFRESHED decision
        // goes on to download; with force, any decision other than NO_SOURCE proceeds.
        if (decision == EpgRefreshOutcome.NO_SOURCE || (!force && decision != EpgRefreshOutcome.REFRESHED)) {
            return EpgRefreshResult(decision, status)
        }
        return try {
            // Only this call passes tryOnly = true; the user-started transfers pass false, and the
            // TransferBusyException branch below maps a refused start to BUSY.
            transferBlock(AtomicBoolean(false), control, tryOnly = true) {
                // The attempt is recorded and the sources read under one hold of the store lock,
                // so the attempt stays recorded even if the download then fails. No sources gives
                // NO_SOURCE with a fresh status.
                val sources = io {
                    catalog.recordEpgAttempt()
                    catalog.epgSourcesForRefresh()
                } ?: return@transferBlock EpgRefreshResult(EpgRefreshOutcome.NO_SOURCE, io { catalog.epgRefreshStatus() })
                // The guide is downloaded into an encrypted staging file before io is entered, so
                // the store lock is not held during network reads; use closes the staged guide
                // once the store update ends or throws.
                StagedGuide.capture(stagingDir, stagingKey, sources.xmlTvUrl, control).use { guide ->
                    io {
                        // No playlist is fetched on this path, so the store is told to reuse the
                        // channel bindings it already has instead of being given new ones to read.
                        catalog.configureEpg(sources, reuseBindingsOnly = true, check = updateEpgCheck(control)) { emit ->
                            guide.read(control, emit)
                        }
                    }
                }
                EpgRefreshResult(EpgRefreshOutcome.REFRESHED, io { catalog.epgRefreshStatus() })
            }
        } catch (_: TransferBusyException) {
            // The status is read with refreshing = true, since another transfer is running at this
            // moment.
            EpgRefreshResult(EpgRefreshOutcome.BUSY, io { catalog.epgRefreshStatus(refreshing = true) })
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // A failure is recorded and turned into a FAILED result instead of being rethrown, and
            // the stored guide stays as it was.
            io { catalog.recordEpgFailure() }
            EpgRefreshResult(EpgRefreshOutcome.FAILED, io { catalog.epgRefreshStatus() })
        }
    }

    /**
     * Without catalogue metadata, the label comes from LibraryState's default, demo is false and
     * the count is 0.
     */
    suspend fun load(): LibraryState = io {
        val metadata = catalog.metadata()
        LibraryState(
            profiles = viewing.profiles(),
            activeProfileId = viewing.activeProfileId(),
            sourceLabel = metadata?.sourceLabel ?: LibraryState().sourceLabel,
            demo = metadata?.demo ?: false,
            itemCount = metadata?.count ?: 0,
        )
    }

    /** Downloads the playlist at [url], then replaces the catalogue with its items. */
    suspend fun importUrl(url: String, control: TransferControl): Int {
        // normalize returns null for anything that is not an HTTP or HTTPS address. That null
        // becomes an IllegalArgumentException before any transfer starts.
        val address = CatalogUrlInput.normalize(url)
            ?: throw IllegalArgumentException("Use um endereço HTTP ou HTTPS válido para o catálogo M3U.")
        // The catalogue is replaced inside the transfer, and the count returned is the number that
        // replace reports.
        val count = transferBlock(AtomicBoolean(false), control, tryOnly = false) {
            // The host of the address becomes the catalogue's label and the full address the
            // parser's base URL; use closes the staged file whether replace succeeds or throws.
            download(address, control).use { staged -> replaceFrom(staged, URI(address).host, address, control) }
        }
        // The post-import refresh runs only after transferBlock has returned, so it never happens
        // when the import throws.
        refreshAfterImportUrl()
        return count
    }

    /** The same import, read through the ContentResolver (the system document picker's Uri). */
    suspend fun importFile(uri: Uri, control: TransferControl): Int {
        val count = transferBlock(AtomicBoolean(false), control, tryOnly = false) {
            // ContentResolver.openInputStream can return null, which is turned into an IOException
            // carrying a user-facing message.
            val input = appContext.contentResolver.openInputStream(uri)
                ?: throw IOException("Não foi possível abrir o arquivo.")
            // The stream is copied into an encrypted staging file first. Both the watch
            // registration and the stream are closed when copying ends, and the store is touched
            // only afterwards.
            val staged = control.watch(input).use { input.use { StagedCatalog.create(stagingDir, stagingKey, it, control) } }
            // The label is the Uri's last path segment after its final slash; for example,
            // "primary:Download/lista.m3u" gives "lista.m3u", and with no segment it is "Arquivo
            // M3U". The base URL is null for files.
            staged.use { replaceFrom(it, uri.lastPathSegment?.substringAfterLast('/') ?: "Arquivo M3U", null, control) }
        }
        refreshAfterImportFile()
        return count
    }

    /** The demo list that ships in the app's assets. */
    suspend fun loadDemo(): Int {
        // The bundled asset needs no download, so the demo skips transferBlock and replaces the
        // catalogue directly under the store lock, with no cancellation check.
        val count = io {
            catalog.replace(DEMO_LABEL, demo = true) { emit ->
                appContext.assets.open(DEMO_ASSET).reader().use { M3uParser.scan(it, null, emit) }
            }
        }
        refreshAfterReplaceItems()
        return count
    }

    /**
     * The whole parse runs under the store lock while replace writes the items. The staged file is
     * already complete, so no network read happens while the lock is held.
     */
    private suspend fun replaceFrom(staged: StagedCatalog, label: String, baseUrl: String?, control: TransferControl): Int = io {
        catalog.replace(label, demo = false, check = importStagedCheck(control)) { emit ->
            staged.open(control).reader().use { M3uParser.scan(it, baseUrl, emit) }
        }
    }

    /** GET [url] into a staged file; a non-2xx answer names its status as CatalogImportFeedback reads it. */
    private fun download(url: String, control: TransferControl): StagedCatalog {
        control.progress("Baixando lista")
        val connection = URL(url).openConnection() as HttpURLConnection
        // control.watch is given a callback that disconnects this connection, and use closes that
        // registration when the download ends; the finally block disconnects on every exit.
        return control.watch { connection.disconnect() }.use {
            try {
                // The connection gets 15 s to connect and 20 s for each read; a timeout surfaces
                // as an IOException.
                connection.connectTimeout = 15_000
                connection.readTimeout = 20_000
                connection.setRequestProperty("User-Agent", "BraviTro/0.3")
                // Reading responseCode sends the request and waits for the status line; the
                // control.check right after it stops a cancelled import before any body is staged.
                val code = connection.responseCode
                control.check()
                // Any status outside 200 to 299 fails with an IOException that names it, for
                // example "(HTTP 404)".
                if (code !in 200..299) throw IOException("O servidor não disponibilizou a lista (HTTP $code).")
                // contentLengthLong is -1 when the server sends no length, and that becomes null
                // here.
                val length = connection.contentLengthLong.takeIf { it >= 0 }
                connection.inputStream.use { StagedCatalog.create(stagingDir, stagingKey, it, control, length) }
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * Paging goes through one store query; the default page holds 120 items starting at offset 0.
     */
    suspend fun catalogPage(
        kind: ContentKind?,
        group: String? = null,
        term: String = "",
        favorites: Set<String>? = null,
        offset: Int = 0,
        limit: Int = 120,
    ): CatalogPage = io { catalog.page(kind, group, term, favorites, offset, limit) }

    suspend fun groupedSeriesPage(group: String?, term: String, ids: Set<String>?, offset: Int, limit: Int): CatalogPage =
        io { catalog.groupedSeriesPage(group, term, ids, offset, limit) }

    suspend fun groups(kind: ContentKind? = null, favorites: Set<String>? = null): List<String> = io { catalog.groups(kind, favorites) }
    suspend fun itemsByIds(ids: List<String>): List<StreamItem> = io { catalog.itemsByIds(ids) }
    suspend fun item(id: String): StreamItem? = io { catalog.item(id) }
    suspend fun related(itemId: String, limit: Int = 12): List<StreamItem> = io { catalog.related(itemId, limit) }
    suspend fun contentGroup(itemId: String): ContentGroup = io { catalog.contentGroup(itemId) }
    suspend fun episodes(itemId: String, season: Int?, offset: Int = 0, limit: Int = 60): CatalogPage = io { catalog.episodes(itemId, season, offset, limit) }
    suspend fun channelPageForItem(itemId: String, offset: Int?, limit: Int): ChannelPage = io { catalog.channelPageForItem(itemId, offset, limit) }
    suspend fun adjacentChannel(itemId: String, direction: Int): StreamItem? = io { catalog.adjacentChannel(itemId, direction) }
    suspend fun nextEpisodeAfter(itemId: String): StreamItem? = io { catalog.nextEpisodeAfter(itemId) }
    /**
     * The watched lookup runs inside the same io block, so the catalogue query and the viewing
     * store reads share one hold of the store lock.
     */
    suspend fun nextUnwatchedEpisode(profileId: String, itemId: String, season: Int?): StreamItem? =
        io { catalog.nextUnwatchedEpisode(itemId, season) { viewing.watched(profileId, it) } }

    /**
     * Configures the guide from an XMLTV address or an Xtream get.php link; for the latter the
     * playlist is downloaded too, to bind the catalogue's channels to the guide's.
     */
    suspend fun configureEpg(address: String, control: TransferControl): EpgStatus =
        transferBlock(AtomicBoolean(false), control, tryOnly = false) {
            // parse decides the sources, and only an address that carries a playlist URL downloads
            // one.
            val sources = EpgSourceInput.parse(address)
            // The playlist is downloaded before the guide, so a failing playlist stops the
            // configuration before the guide is fetched.
            val playlist = sources.playlistUrl?.let { download(it, control) }
            try {
                // This is null for an address without a playlist. Otherwise it is a reader that
                // reopens and reparses the staged playlist each time the store calls it, resolving
                // entries against the playlist URL.
                val bindings: (((StreamItem) -> Unit) -> Unit)? = playlist?.let { staged ->
                    { emit -> staged.open(control).reader().use { M3uParser.scan(it, sources.playlistUrl, emit) } }
                }
                // As in the background refresh, the guide is staged before the store lock is taken
                // and closed after the store update.
                StagedGuide.capture(stagingDir, stagingKey, sources.xmlTvUrl, control).use { guide ->
                    io {
                        catalog.configureEpg(sources, readBindings = bindings, check = updateEpgCheck(control)) { emit ->
                            guide.read(control, emit)
                        }
                    }
                }
            } finally {
                // The staged playlist is closed even when staging the guide or configuring the
                // store throws.
                playlist?.close()
            }
        }

    suspend fun epgInputUrl(): String? = io { catalog.epgInputUrl() }
    suspend fun epgRefreshStatus(nowMs: Long = System.currentTimeMillis()): EpgRefreshStatus = io { catalog.epgRefreshStatus(nowMs) }
    suspend fun epgProgrammes(itemId: String, nowMs: Long = System.currentTimeMillis()): List<Programme> = io { catalog.epgProgrammes(itemId, nowMs) }
    suspend fun footballBroadcasts(
        dayStartMs: Long,
        dayEndMs: Long,
        offset: Int = 0,
        limit: Int = 60,
        favoriteOnly: Boolean = false,
        favoriteTeam: String = "São Paulo",
    ): FootballPage = io { catalog.footballBroadcasts(dayStartMs, dayEndMs, offset, limit, favoriteOnly, favoriteTeam) }

    // Profiles and viewing state. Each change the sync queues asks for a sync soon after.
    suspend fun deletedProfiles(): List<Profile> = io { viewing.profiles(includeDeleted = true).filter { it.deleted } }

    suspend fun createProfile(name: String, avatarId: String?): Profile = mutation {
        // The color cycles through the eight-entry palette by the number of profiles stored,
        // deleted ones included. For example, with eight already stored, the ninth profile gets
        // the first color again.
        val color = PROFILE_COLORS[viewing.profiles(includeDeleted = true).size % PROFILE_COLORS.size]
        // The profile is fully built, with a fresh random UUID and a checked avatar, before the
        // store sees it.
        Profile(UUID.randomUUID().toString(), name, color).withDetails(name, color)
            .copy(avatarId = ProfileAvatars.requireValid(avatarId))
            .also { viewing.createProfile(it) }
    }

    suspend fun selectProfile(id: String) = io { viewing.selectProfile(id) }
    suspend fun renameProfile(id: String, name: String): Profile = mutation {
        // The current color is kept. first throws NoSuchElementException when id is not among the
        // listed profiles, and then nothing is written.
        viewing.updateProfile(id, name, viewing.profiles().first { it.id == id }.color)
    }
    suspend fun updateProfileAvatar(id: String, avatarId: String?): Profile = mutation { viewing.updateProfileAvatar(id, avatarId) }
    suspend fun deleteProfile(id: String): Profile = mutation { viewing.deleteProfile(id) }
    suspend fun restoreProfile(id: String): Profile = mutation { viewing.restoreProfile(id) }

    suspend fun favorites(profileId: String): Set<String> = io { viewing.favorites(profileId) }
    suspend fun toggleFavorite(profileId: String, favoriteKey: String): Boolean = mutation { viewing.toggleFavorite(profileId, favoriteKey) }
    suspend fun history(profileId: String): List<PlaybackProgress> = io { viewing.history(profileId) }
    suspend fun resumeHistory(profileId: String): List<PlaybackProgress> = io { viewing.resumeHistory(profileId) }
    suspend fun watched(profileId: String, ids: List<String>): Set<String> = io { viewing.watched(profileId, ids) }
    /**
     * Items without saved progress are dropped, and repeated ids collapse into one map entry.
     */
    suspend fun progressForItems(profileId: String, ids: List<String>): Map<String, PlaybackProgress> = io {
        ids.mapNotNull { viewing.progress(profileId, it) }.associateBy { it.itemId }
    }

    suspend fun beginPlayback(profileId: String, itemId: String, kind: ContentKind, fromBeginning: Boolean): PlaybackSession =
        mutation { viewing.beginPlayback(profileId, itemId, kind, fromBeginning) }

    suspend fun saveProgress(
        profileId: String,
        itemId: String,
        positionMs: Long,
        durationMs: Long,
        kind: ContentKind,
        generation: Long?,
        sequence: Long?,
        ended: Boolean,
    ): Boolean = mutation { viewing.saveProgress(profileId, itemId, kind, positionMs, durationMs, generation, sequence, ended) }

    suspend fun subtitlePrefs(profileId: String): SubtitlePrefs = io { viewing.subtitlePrefs(profileId) }
    suspend fun saveSubtitlePrefs(profileId: String, value: SubtitlePrefs) = mutation { viewing.saveSubtitlePrefs(profileId, value) }
    suspend fun viewerPreferences(profileId: String): ViewerPreferences = io { viewing.viewerPreferences(profileId) }
    suspend fun updateViewerPreferences(profileId: String, value: ViewerPreferences) = mutation { viewing.updateViewerPreferences(profileId, value) }

    /**
     * SyncScheduler is called only after the store write returns, so a write that throws schedules
     * nothing.
     */
    private suspend fun <T> mutation(block: () -> T): T = io(block).also { SyncScheduler.onLocalMutation(appContext) }

    // Account sync: the same-named ViewingStore members, under the store lock.
    suspend fun syncState(): SyncState = io { viewing.syncState() }
    suspend fun syncInstallation(): SyncInstallation = io { viewing.syncInstallation() }
    /**
     * Binding first lets local changes whose content has just become resolvable join this batch; a
     * null batch from the store becomes an empty one.
     */
    suspend fun syncBatch(limit: Int): SyncBatch = io {
        bindSyncContent()
        viewing.syncBatch(limit) ?: SyncBatch(0, emptyList())
    }

    /**
     * Remote contents brought in by the response are bound to local items before the state is read
     * back, all under one hold of the lock.
     */
    suspend fun applySyncResponse(response: SyncResponse): SyncState = io {
        viewing.applySyncResponse(response)
        bindSyncContent()
        viewing.syncState()
    }
    suspend fun syncSession(): SyncSession? = io { viewing.syncSession() }
    suspend fun saveSyncSession(session: SyncSession) = io { viewing.saveSyncSession(session) }
    suspend fun clearSyncSession() = io { viewing.clearSyncSession() }
    suspend fun renameSyncInstallation(name: String) = io { viewing.renameSyncInstallation(name) }
    suspend fun confirmSyncProfiles() = io { viewing.confirmSyncProfiles() }
    suspend fun confirmSyncCatalogNamespace(id: String) = io { viewing.confirmSyncCatalogNamespace(id) }
    suspend fun resolveSyncConflict(opId: String, useLocal: Boolean) = io { viewing.resolveSyncConflict(opId, useLocal) }
    suspend fun recordSyncStarted() = io { viewing.recordSyncStarted() }
    suspend fun recordSyncFailure(kind: SyncFailureKind) = io { viewing.recordSyncFailure(kind) }
    suspend fun recordSyncCancelled() = io { viewing.recordSyncCancelled() }

    /**
     * Titles come from the profiles, deleted ones included, for profile conflicts and from the
     * catalogue otherwise. An unknown key falls back to the key itself, and a missing remote value
     * reads "Removido na conta".
     */
    suspend fun syncConflicts(limit: Int): List<SyncConflictSummary> = io {
        val profiles = viewing.profiles(includeDeleted = true).associateBy { it.id }
        viewing.syncConflictRecords(limit).map { conflict ->
            val title = if (conflict.entity == "profile") profiles[conflict.localKey]?.name
            else catalog.item(conflict.localKey)?.title
            SyncConflictSummary(
                conflict.opId,
                conflict.entity,
                title ?: conflict.localKey,
                describe(conflict.entity, conflict.local),
                conflict.remote?.let { describe(conflict.entity, it) } ?: "Removido na conta",
            )
        }
    }

    /**
     * Matches the confirmed account catalogue with this catalogue's items: local changes waiting
     * for their content (unmapped) and remote contents not yet bound to a local item. Binding
     * queues the local ones and projects the remote ones into this TV's state.
     */
    private fun bindSyncContent() {
        // Nothing is bound until the account's catalogue namespace is confirmed and the catalogue
        // on disk has an epoch.
        val namespace = viewing.syncState().catalogNamespaceId ?: return
        val epoch = catalog.syncCatalogueEpoch() ?: return
        // The series key is bound only for SERIES content; a movie or a channel gets its item
        // binding alone.
        fun bind(item: StreamItem, content: SyncContentIdentity) {
            val series = SeriesIdentity.from(item)?.let { "series:${it.key}" }.takeIf { content.kind == ContentKind.SERIES }
            viewing.bindSyncContent(item.id, content, epoch, series)
            // A series favourite is kept under its series key, anchored to one episode's content.
            series?.let { viewing.bindSyncContent(it, content, epoch) }
        }
        var after = 0L
        while (true) {
            // Local candidates come in pages keyed by each pair's first component. The last pair's
            // key becomes the cursor, and an empty page ends the loop.
            val local = viewing.syncBindingCandidates(after).ifEmpty { break }
            local.forEach { (_, key) ->
                if (key.startsWith("series:")) {
                    // A series key takes the anchor already stored for this namespace. Failing
                    // that, it is resolved from the first catalogue series item matching the key,
                    // and with neither it stays unbound.
                    val content = viewing.syncSeriesAnchor(key, namespace)
                        ?: catalog.page(ContentKind.SERIES, ids = setOf(key), limit = 1).items.firstOrNull()
                            ?.let { catalog.resolveSyncContentIdentity(it, namespace) }
                    content?.let { viewing.bindSyncContent(key, it, epoch) }
                    return@forEach
                }
                // Keys whose item is no longer in the catalogue are skipped on this pass.
                val item = catalog.item(key) ?: return@forEach
                catalog.resolveSyncContentIdentity(item, namespace)?.let { bind(item, it) }
            }
            after = local.last().first
        }
        after = 0L
        while (true) {
            // Each remote content is bound to the first local item of the same kind and provider
            // id whose resolved identity equals it; contents with no match are left as they are.
            val remote = viewing.syncRemoteBindingCandidates(after).ifEmpty { break }
            remote.forEach { (_, content) ->
                catalog.syncIdentityCandidates(content.kind, content.providerId)
                    .firstOrNull { catalog.resolveSyncContentIdentity(it, namespace) == content }
                    ?.let { bind(it, content) }
            }
            after = remote.last().first
        }
    }

    /** Series are kept as favourites by their series key, as CatalogStore's repairs write them. */
    internal fun favoriteKey(item: StreamItem): String = SeriesIdentity.from(item)?.let { "series:${it.key}" } ?: item.id

    /**
     * Positions show as minutes and seconds. For example, 125000 ms gives 125000 / 60000 = 2 and
     * 125000 / 1000 % 60 = 5, so "Parado em 2:05"; minutes are never folded into hours.
     */
    private fun describe(entity: String, value: JSONObject): String = when (entity) {
        "profile" -> if (value.optBoolean("deleted")) "Perfil removido" else value.optString("name")
        "favorite" -> if (value.optBoolean("active")) "Nos favoritos" else "Fora dos favoritos"
        "watched" -> if (value.optBoolean("active")) "Assistido" else "Não assistido"
        else -> value.optLong("position_ms").let { "Parado em %d:%02d".format(it / 60_000, it / 1_000 % 60) }
    }

    companion object {
        private const val DEMO_ASSET = "demo.m3u"
        private const val DEMO_LABEL = "Lista de demonstração"
        /**
         * These are the eight ARGB colors that createProfile cycles through.
         */
        private val PROFILE_COLORS = intArrayOf(
            0xFF1E88E5.toInt(), 0xFFE53935.toInt(), 0xFF43A047.toInt(), 0xFFFB8C00.toInt(),
            0xFF8E24AA.toInt(), 0xFF00ACC1.toInt(), 0xFFF4511E.toInt(), 0xFF6D4C41.toInt(),
        )

        /** Guards the store work; not reentrant (see IoBlock). */
        val mutex = Mutex()

        @Volatile
        private var instance: AppRepository? = null

        fun get(context: Context): AppRepository =
            instance ?: synchronized(this) { instance ?: AppRepository(context).also { instance = it } }

        /** Made once with SecureRandom and kept in the app's private no-backup storage. */
        private fun secret(file: File, size: Int): ByteArray {
            // A file of exactly the expected length is reused. A missing file (length 0) or any
            // other length gets a fresh random key.
            if (file.length() == size.toLong()) return file.readBytes()
            val bytes = ByteArray(size).also { SecureRandom().nextBytes(it) }
            // The key is written to a .tmp sibling and then renamed, so a partly written file
            // never takes the key's name; a failed rename throws IllegalStateException.
            val temporary = File(file.parentFile, file.name + ".tmp")
            temporary.writeBytes(bytes)
            check(temporary.renameTo(file)) { "Não foi possível guardar a chave local." }
            return bytes
        }
    }
}
