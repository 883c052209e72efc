package br.com.bravitro.data

import android.content.Context
import java.io.Closeable
import java.io.File
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import net.zetetic.database.DatabaseErrorHandler
import net.zetetic.database.Logger
import net.zetetic.database.NoopTarget
import net.zetetic.database.sqlcipher.SQLiteDatabase

/**
 * Encrypted store for viewing data: progress generations, checkpoint ordering,
 * favorites, watched state and the sync state kept by [ViewingSyncStore].
 */
internal class ViewingStore(
    context: Context,
    passphrase: ByteArray,
    private val clockMs: () -> Long = System::currentTimeMillis
) : Closeable {
    /**
     * Own copy of the passphrase, so zeroing it on failure or close leaves the caller's array
     * untouched and the caller's array is never zeroed here.
     */
    private val key = passphrase.copyOf()
    private val database: SQLiteDatabase
    private val sync: ViewingSyncStore
    /**
     * Set only by close and read by ensureOpen; both run under the instance lock.
     */
    private var closed = false

    init {
        // An empty passphrase is rejected before the native library is loaded or any file is
        // touched.
        require(key.isNotEmpty()) { "A chave dos dados de uso não está disponível." }
        
        // Keep SQLCipher from logging.
        Logger.setTarget(NoopTarget())
        // The native library must be loaded before the first SQLCipher call in openAndMigrate.
        System.loadLibrary("sqlcipher")
        val file = context.applicationContext.getDatabasePath(DATABASE_NAME)
        // The mkdirs result is ignored; if the directory cannot be made, the open below fails and
        // reports it.
        file.parentFile?.mkdirs()
        database = openAndMigrate(file)
        // The sync store shares this connection and creates its own state here; if that fails, the
        // already-open database is closed and the key zeroed before throwing.
        sync = try {
            ViewingSyncStore(database, clockMs).also { it.initialize() }
        } catch (_: Exception) {
            runCatching { database.close() }
            key.fill(0)
            error("Não foi possível abrir os dados de uso. Os dados foram preservados.")
        }
    }

    /** Opens the encrypted database, creates the schema and stamps new files as version 1. */
    private fun openAndMigrate(file: File): SQLiteDatabase {
        var opened: SQLiteDatabase? = null
        return try {
            // The error handler closes the handle and throws, so a corrupt file makes the open
            // fail and nothing here removes it.
            opened = SQLiteDatabase.openOrCreateDatabase(
                file,
                key,
                null,
                DatabaseErrorHandler { corrupt, _ ->
                    runCatching { corrupt.close() }
                    error("Não foi possível abrir os dados de uso. Os dados foram preservados.")
                },
                null
            )
            val db = opened
            listOf(
                "cipher_log_level = NONE",
                "cache_size = -1024",
                "temp_store = MEMORY",
                "secure_delete = ON"
            ).forEach { pragma ->
                db.rawQuery("PRAGMA $pragma", emptyArray()).use { cursor ->
                    while (cursor.moveToNext()) Unit
                }
            }
            // user_version reads 0 on a newly created file.
            val version = db.rawQuery("PRAGMA user_version", emptyArray()).use {
                it.moveToFirst()
                it.getInt(0)
            }
            // Only versions 0 to 2 are accepted. Versions 1 and 2 are left as they are, and any
            // other value fails the open, closing the connection and zeroing the key in the catch
            // below.
            require(version in 0..2)
            db.beginTransaction()
            try {
                // Every statement uses IF NOT EXISTS, so running the whole block on each open is
                // harmless. The column defaults (generation 0, checkpoint_sequence -1,
                // has_progress 0) match the Record defaults used when no row exists.
                db.execSQL("CREATE TABLE IF NOT EXISTS viewing_progress(profile_id TEXT NOT NULL, item_id TEXT NOT NULL, kind TEXT, position_ms INTEGER NOT NULL DEFAULT 0, duration_ms INTEGER NOT NULL DEFAULT 0, updated_at INTEGER NOT NULL DEFAULT 0, generation INTEGER NOT NULL DEFAULT 0, checkpoint_sequence INTEGER NOT NULL DEFAULT -1, has_progress INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(profile_id, item_id))")
                // Serves the per-profile ORDER BY updated_at DESC in recent().
                db.execSQL("CREATE INDEX IF NOT EXISTS viewing_recent ON viewing_progress(profile_id, updated_at DESC)")
                db.execSQL("CREATE TABLE IF NOT EXISTS viewing_favorites(profile_id TEXT NOT NULL, favorite_key TEXT NOT NULL, active INTEGER NOT NULL, updated_at INTEGER NOT NULL, PRIMARY KEY(profile_id, favorite_key))")
                db.execSQL("CREATE TABLE IF NOT EXISTS viewing_watched(profile_id TEXT NOT NULL, item_id TEXT NOT NULL, active INTEGER NOT NULL, updated_at INTEGER NOT NULL, PRIMARY KEY(profile_id, item_id))")
                // Maps each legacy raw favorite id to its resolved key. A row whose favorite_key
                // still equals item_id has not yet been converted by reconcileFavorites.
                db.execSQL("CREATE TABLE IF NOT EXISTS viewing_legacy_favorites(profile_id TEXT NOT NULL, item_id TEXT NOT NULL, favorite_key TEXT NOT NULL, PRIMARY KEY(profile_id, item_id))")
                db.execSQL("CREATE TABLE IF NOT EXISTS viewing_flags(name TEXT PRIMARY KEY NOT NULL)")
                // The version is stamped inside the same transaction as the schema, so a failed
                // schema step leaves the file at 0 and the next open retries.
                if (version == 0) db.rawQuery("PRAGMA user_version = 1", emptyArray()).use { while (it.moveToNext()) Unit }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            db
        } catch (_: Exception) {
            opened?.let { db -> runCatching { db.close() } }
            key.fill(0)
            error("Não foi possível abrir os dados de uso. Os dados foram preservados.")
        }
    }

    /**
     * Imports legacy snapshot data only once: the check, all inserts and the marker flag share one
     * transaction, so a throw anywhere leaves no flag and the whole import runs again next time.
     */
    @Synchronized
    fun seed(
        profileData: Map<String, ProfileSnapshot>,
        kindOf: (String) -> ContentKind?,
        favoriteKey: (String) -> String?,
        readWatched: (((String, String, Long) -> Unit) -> Unit)
    ) {
        ensureOpen()
        database.beginTransaction()
        try {
            val done = database.rawQuery("SELECT 1 FROM viewing_flags WHERE name = 'legacy-json-catalog-v1'", emptyArray()).use { it.moveToFirst() }
            if (!done) {
                profileData.forEach { (profile, data) ->
                    data.favorites.forEach { raw ->
                        val canonical = favoriteKey(raw) ?: raw
                        database.execSQL(
                            "INSERT OR IGNORE INTO viewing_legacy_favorites(profile_id, item_id, favorite_key) VALUES(?, ?, ?)",
                            arrayOf(profile, raw, canonical)
                        )
                        // INSERT OR IGNORE keeps any favorite row already stored, including an
                        // inactive one, rather than reviving it.
                        database.execSQL(
                            "INSERT OR IGNORE INTO viewing_favorites(profile_id, favorite_key, active, updated_at) VALUES(?, ?, 1, ?)",
                            arrayOf(profile, canonical, clockMs())
                        )
                    }
                    data.history.forEach { item ->
                        val itemKind = kindOf(item.itemId)
                        // TV items are stored with position and duration 0. For others, position
                        // is clamped to 0..duration, for example 1500 with duration 1000 becomes
                        // 1000, and -5 becomes 0.
                        val duration = if (itemKind == ContentKind.TV) 0L else item.durationMs.coerceAtLeast(0L)
                        val position = if (itemKind == ContentKind.TV) 0L else boundedPosition(item.positionMs, duration)
                        database.execSQL(
                            "INSERT OR IGNORE INTO viewing_progress(profile_id, item_id, kind, position_ms, duration_ms, updated_at, has_progress) VALUES(?, ?, ?, ?, ?, ?, 1)",
                            arrayOf(profile, item.itemId, itemKind?.name, position, duration, item.updatedAt)
                        )
                    }
                }
                // readWatched drives the callback once per legacy watched entry. Each entry is
                // written inside this transaction, and duplicates are ignored.
                readWatched { profile, item, at ->
                    database.execSQL(
                        "INSERT OR IGNORE INTO viewing_watched(profile_id, item_id, active, updated_at) VALUES(?, ?, 1, ?)",
                        arrayOf(profile, item, at)
                    )
                }
                database.execSQL("INSERT INTO viewing_flags(name) VALUES('legacy-json-catalog-v1')")
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Returns only active keys; deactivated rows stay in the table but are not reported.
     */
    @Synchronized
    fun favorites(profileId: String): Set<String> {
        ensureOpen()
        return database.rawQuery(
            "SELECT favorite_key FROM viewing_favorites WHERE profile_id = ? AND active = 1",
            arrayOf(profileId)
        ).use { cursor -> buildSet { while (cursor.moveToNext()) add(cursor.getString(0)) } }
    }
    /**
     * Resolve, em lotes de até 400, a chave definitiva dos favoritos legados ainda não
     * convertidos. A chamada a [favoriteKey] ocorre fora do lock do armazenamento.
     */
    fun reconcileFavorites(favoriteKey: (String) -> String?) {
        // The active rows are converted first, so when an active and an inactive raw id resolve to
        // the same key C, the active copy creates C with active=1 and the inactive one is ignored.
        // `after` restarts at 0 for each pass.
        for (active in listOf(1, 0)) {
            var after = 0L
            while (true) {
                // Keyset paging by rowid. Rows that stay unconverted (callback returned null or
                // the same key) are skipped because `after` moves past them, so the loop always
                // ends.
                val pending = synchronized(this) {
                    ensureOpen()
                    database.rawQuery(
                        "SELECT a.rowid, a.profile_id, a.item_id FROM viewing_legacy_favorites a JOIN viewing_favorites f ON f.profile_id=a.profile_id AND f.favorite_key=a.item_id WHERE a.favorite_key=a.item_id AND f.active=? AND a.rowid>? ORDER BY a.rowid LIMIT 400",
                        arrayOf(active.toString(), after.toString())
                    ).use { batch ->
                        buildList { while (batch.moveToNext()) add(LegacyFavorite(batch.getLong(0), batch.getString(1), batch.getString(2))) }
                    }
                }
                if (pending.isEmpty()) break
                // The callback runs without the lock, so rows may change before the write phase;
                // pairs whose key is unchanged or unresolved are dropped.
                val repairs = pending.mapNotNull { favorite ->
                    favoriteKey(favorite.itemId)?.takeIf { it != favorite.itemId }?.let { favorite to it }
                }
                synchronized(this) {
                    ensureOpen()
                    database.beginTransaction()
                    try {
                        repairs.forEach { (favorite, canonical) ->
                            val current = database.rawQuery(
                                "SELECT 1 FROM viewing_legacy_favorites WHERE profile_id=? AND item_id=? AND favorite_key=item_id",
                                arrayOf(favorite.profileId, favorite.itemId)
                            ).use { exists -> exists.moveToFirst() }
                            // Rechecks under the lock that the legacy row is still unconverted,
                            // since another call may have converted it while the callback ran.
                            if (current) {
                                // Copies the raw-key row's active flag and timestamp to the
                                // resolved key. An existing row under that key wins and is left as
                                // is.
                                database.execSQL(
                                    "INSERT OR IGNORE INTO viewing_favorites(profile_id, favorite_key, active, updated_at) SELECT profile_id, ?, active, updated_at FROM viewing_favorites WHERE profile_id=? AND favorite_key=?",
                                    arrayOf(canonical, favorite.profileId, favorite.itemId)
                                )
                                database.execSQL(
                                    "UPDATE viewing_legacy_favorites SET favorite_key=? WHERE profile_id=? AND item_id=?",
                                    arrayOf(canonical, favorite.profileId, favorite.itemId)
                                )
                                // The raw-key row is deactivated rather than deleted, and the
                                // converted legacy row no longer matches the batch query, so it is
                                // not picked up again.
                                database.execSQL(
                                    "UPDATE viewing_favorites SET active=0 WHERE profile_id=? AND favorite_key=?",
                                    arrayOf(favorite.profileId, favorite.itemId)
                                )
                                sync.aliasMoved(favorite.profileId, favorite.itemId, canonical)
                            }
                        }
                        database.setTransactionSuccessful()
                    } finally {
                        database.endTransaction()
                    }
                }
                // Advances past the whole batch, including rows that were not repaired.
                after = pending.last().rowId
            }
        }
    }

    /**
     * Aplica uma única vez cada correção de classificação do catálogo; cada correção
     * aplicada fica marcada em viewing_flags por um hash dos seus campos.
     */
    @Synchronized
    @Throws(NoSuchAlgorithmException::class)
    fun reconcileClassifications(repairs: List<CatalogClassificationRepair>) {
        // An empty list returns without opening a transaction. Any failed require or SQL error
        // inside rolls back every repair in the list, including flags.
        ensureOpen()
        if (repairs.isEmpty()) return
        database.beginTransaction()
        var changed = false
        try {
            repairs.forEach { repair ->
                require(repair.itemId.isNotBlank() && repair.previousFavoriteKey.isNotBlank() && repair.favoriteKey.isNotBlank())
                // Each field is length-prefixed before hashing so different splits cannot collide:
                // ("ab","c") gives "2:ab1:c" while ("a","bc") gives "1:a2:bc". The digest is
                // rendered as 64 lowercase hex characters.
                val fingerprint = MessageDigest.getInstance("SHA-256")
                    .digest(listOf(repair.itemId, repair.previousFavoriteKey, repair.favoriteKey, repair.kind.name).joinToString("") { "${it.length}:$it" }.toByteArray())
                    .joinToString("") { "%02x".format(it.toInt() and 0xff) }
                val flag = "classification-repair-v1:$fingerprint"
                // A repair already flagged is skipped. A duplicate within the same list also sees
                // the flag written earlier in this transaction.
                if (database.rawQuery("SELECT 1 FROM viewing_flags WHERE name=?", arrayOf(flag)).use { it.moveToFirst() }) return@forEach
                // Copies favorites under the old key to the new key for every profile, keeping
                // active flags and timestamps. A profile that already has the new key keeps its
                // own row.
                if (repair.previousFavoriteKey != repair.favoriteKey) database.execSQL("INSERT OR IGNORE INTO viewing_favorites(profile_id,favorite_key,active,updated_at) SELECT profile_id,?,active,updated_at FROM viewing_favorites WHERE favorite_key=?", arrayOf(repair.favoriteKey, repair.previousFavoriteKey))
                // Retypes the item's progress rows for all profiles, touching only rows whose kind
                // differs or is null.
                database.execSQL("UPDATE viewing_progress SET kind=? WHERE item_id=? AND (kind IS NULL OR kind!=?)", arrayOf(repair.kind.name, repair.itemId, repair.kind.name))
                sync.reconcileClassification(repair.itemId, repair.kind)
                // Applies when an item favorited by its own id becomes a series favorite. The
                // owners are read before deactivation and include profiles whose row is already
                // inactive, and each gets a legacy mapping and an alias notice.
                if (repair.kind == ContentKind.SERIES && repair.previousFavoriteKey == repair.itemId && repair.favoriteKey.startsWith("series:")) {
                    val owners = database.rawQuery("SELECT profile_id FROM viewing_favorites WHERE favorite_key=?", arrayOf(repair.itemId)).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0)) } }
                    database.execSQL("INSERT INTO viewing_legacy_favorites(profile_id,item_id,favorite_key) SELECT profile_id,?,? FROM viewing_favorites WHERE favorite_key=? ON CONFLICT(profile_id,item_id) DO UPDATE SET favorite_key=excluded.favorite_key", arrayOf(repair.itemId, repair.favoriteKey, repair.itemId))
                    database.execSQL("UPDATE viewing_favorites SET active=0 WHERE favorite_key=?", arrayOf(repair.itemId))
                    owners.forEach { profile -> sync.aliasMoved(profile, repair.itemId, repair.favoriteKey) }
                }
                database.execSQL("INSERT INTO viewing_flags(name) VALUES(?)", arrayOf(flag))
                changed = true
            }
            // One localChange for the whole call, and only if at least one repair was newly
            // applied.
            if (changed) sync.localChange()
            database.setTransactionSuccessful()
        } finally { database.endTransaction() }
    }

    @Synchronized
    fun toggleFavorite(profileId: String, favoriteKey: String): Boolean {
        // A deleted profile must be restored first. The require throws before any transaction
        // starts.
        ensureOpen(); require(!sync.isDeleted(profileId)) { "Restaure o perfil antes de editar." }
        return transaction {
            // A missing row counts as inactive, so the first toggle creates an active favorite and
            // returns true.
            val current = database.rawQuery(
                "SELECT active FROM viewing_favorites WHERE profile_id = ? AND favorite_key = ?",
                arrayOf(profileId, favoriteKey)
            ).use { it.moveToFirst() && it.getInt(0) != 0 }
            database.execSQL(
                "INSERT INTO viewing_favorites(profile_id, favorite_key, active, updated_at) VALUES(?, ?, ?, ?) ON CONFLICT(profile_id, favorite_key) DO UPDATE SET active=excluded.active, updated_at=excluded.updated_at",
                arrayOf(profileId, favoriteKey, if (current) 0 else 1, clockMs())
            )
            sync.localChange()
            // Returns the new state, true when the key is now active.
            sync.favoriteChanged(profileId, favoriteKey, !current); !current
        }
    }

    /**
     * Fixed limit of 100. Includes TV items and watched items, but not rows without stored
     * progress.
     */
    @Synchronized fun history(profileId: String): List<PlaybackProgress> = recent(profileId, false, 100)
    /** Itens realmente retomáveis. Conteúdos vistos saem da fila, sem apagar a memória de progresso. */
    @Synchronized fun resumeHistory(profileId: String, limit: Int = 100): List<PlaybackProgress> = recent(profileId, true, limit.coerceIn(1, 100))

    /**
     * Both lists share this query and are ordered newest first, with item_id breaking ties so the
     * order is stable.
     */
    private fun recent(profileId: String, resumeOnly: Boolean, limit: Int): List<PlaybackProgress> {
        ensureOpen()
        // Resumable means non-TV, position above 0, more than 15 seconds before a known end, and
        // not marked watched. Example: duration 600000 and position 590000 gives 590000 < 585000,
        // which is false, so the item is excluded. With duration 0, any positive position
        // qualifies.
        val resumeCondition = if (resumeOnly) {
            " AND (p.kind IS NULL OR p.kind != 'TV') AND p.position_ms > 0 AND (p.duration_ms <= 0 OR p.position_ms < p.duration_ms - 15000) AND NOT EXISTS (SELECT 1 FROM viewing_watched w WHERE w.profile_id=p.profile_id AND w.item_id=p.item_id AND w.active=1)"
        } else ""
        return database.rawQuery(
            "SELECT p.item_id, p.position_ms, p.duration_ms, p.updated_at FROM viewing_progress p WHERE p.profile_id = ? AND p.has_progress = 1$resumeCondition ORDER BY p.updated_at DESC, p.item_id LIMIT ?",
            arrayOf(profileId, limit.toString())
        ).use { cursor ->
            buildList { while (cursor.moveToNext()) add(PlaybackProgress(cursor.getString(0), cursor.getLong(1), cursor.getLong(2), cursor.getLong(3))) }
        }
    }

    /**
     * Null both when no row exists and when a row exists only to hold a generation (has_progress
     * 0).
     */
    @Synchronized fun progress(profileId: String, itemId: String): PlaybackProgress? { ensureOpen(); return record(profileId, itemId).progress }

    @Synchronized
    fun watched(profileId: String, itemIds: List<String>): Set<String> {
        ensureOpen()
        if (itemIds.isEmpty()) return emptySet()
        val found = HashSet<String>()
        // Duplicates are removed, then ids go in groups of 400, so each query binds at most 401
        // arguments including the profile id.
        itemIds.distinct().chunked(400).forEach { chunk ->
            val placeholders = chunk.joinToString(",") { "?" }
            database.rawQuery(
                "SELECT item_id FROM viewing_watched WHERE profile_id = ? AND active = 1 AND item_id IN ($placeholders)",
                arrayOf(profileId) + chunk
            ).use { cursor -> while (cursor.moveToNext()) found.add(cursor.getString(0)) }
        }
        return found
    }

    @Synchronized
    fun setWatched(profileId: String, itemId: String, value: Boolean) {
        ensureOpen(); require(!sync.isDeleted(profileId)) { "Restaure o perfil antes de editar." }
        transaction {
            // The previous state is read first so localChange fires only on a real change, while
            // watchedChanged is always reported.
            val before = watched(profileId, listOf(itemId)).contains(itemId)
            val current = record(profileId, itemId)
            val generation = nextGeneration(current.generation)
            // A new generation makes checkpoints from the earlier playback session stale.
            database.execSQL(
                "INSERT INTO viewing_progress(profile_id, item_id, generation) VALUES(?, ?, ?) ON CONFLICT(profile_id, item_id) DO UPDATE SET generation=excluded.generation, checkpoint_sequence=-1",
                arrayOf(profileId, itemId, generation)
            )
            writeWatched(profileId, itemId, value, clockMs())
            if (before != value) sync.localChange()
            sync.watchedChanged(profileId, itemId, value)
        }
    }

    @Synchronized
    fun beginPlayback(
        profileId: String,
        itemId: String,
        kind: ContentKind,
        fromBeginning: Boolean
    ): PlaybackSession {
        ensureOpen(); require(!sync.isDeleted(profileId)) { "Restaure o perfil antes de assistir." }
        return transaction {
            val before = record(profileId, itemId)
            // Each start gets a new generation: if the stored generation is 3, the session gets 4,
            // and a later saveProgress carrying 3 is rejected.
            val generation = nextGeneration(before.generation)
            val restart = fromBeginning && kind != ContentKind.TV
            // A restart keeps the known duration but resets the position to 0 with a fresh
            // timestamp. Without a restart, the stored progress, which may be null, is written
            // back under the new generation.
            val progress = if (restart) PlaybackProgress(itemId, 0, before.progress?.durationMs ?: 0, clockMs()) else before.progress
            database.execSQL(
                "INSERT INTO viewing_progress(profile_id, item_id, kind, position_ms, duration_ms, updated_at, generation, checkpoint_sequence, has_progress) VALUES(?, ?, ?, ?, ?, ?, ?, -1, ?) ON CONFLICT(profile_id, item_id) DO UPDATE SET kind=excluded.kind, position_ms=excluded.position_ms, duration_ms=excluded.duration_ms, updated_at=excluded.updated_at, generation=excluded.generation, checkpoint_sequence=-1, has_progress=excluded.has_progress",
                arrayOf(profileId, itemId, kind.name, if (kind == ContentKind.TV) 0L else progress?.positionMs ?: 0L, if (kind == ContentKind.TV) 0L else progress?.durationMs ?: 0L, progress?.updatedAt ?: 0L, generation, if (progress == null) 0 else 1)
            )
            // A restart counts as a local change only when it discards a nonzero position.
            if (restart && (before.progress?.positionMs ?: 0L) != 0L) sync.localChange()
            sync.began(profileId, itemId, kind, generation, progress?.positionMs ?: 0L, progress?.durationMs ?: 0L, restart)
            // TV sessions never expose progress, even though the row exists.
            PlaybackSession(generation, if (kind == ContentKind.TV) null else progress, watched(profileId, listOf(itemId)).contains(itemId))
        }
    }

    @Synchronized
    fun saveProgress(
        profileId: String,
        itemId: String,
        kind: ContentKind,
        positionMs: Long,
        durationMs: Long,
        generation: Long? = null,
        sequence: Long? = null,
        ended: Boolean = false
    ): Boolean {
        ensureOpen()
        // Unlike the other editors, a deleted profile makes this return false instead of throwing.
        if (sync.isDeleted(profileId)) return false
        return transaction {
            val before = record(profileId, itemId)
            // An older, still-running surface cannot resurrect a replaced generation.
            if (generation != null && generation != before.generation) return@transaction false
            // Without an explicit sequence, the next one is derived: after beginPlayback the
            // stored value is -1, so the first checkpoint is 0. An explicit 4 after a stored 5 is
            // rejected.
            val checkpointSequence = sequence ?: incrementSequence(before.sequence)
            if (checkpointSequence < 0 || checkpointSequence <= before.sequence) return@transaction false
            // A non-positive duration reuses the last known duration, so a player that has not yet
            // reported one does not erase it.
            val stableDuration = if (kind == ContentKind.TV) 0L else if (durationMs > 0) durationMs else before.progress?.durationMs ?: 0L
            val stablePosition = if (kind == ContentKind.TV) 0L else boundedPosition(positionMs, stableDuration)
            val now = clockMs()
            // The generation written is the stored one, so an unversioned call cannot advance it.
            database.execSQL(
                "INSERT INTO viewing_progress(profile_id, item_id, kind, position_ms, duration_ms, updated_at, generation, checkpoint_sequence, has_progress) VALUES(?, ?, ?, ?, ?, ?, ?, ?, 1) ON CONFLICT(profile_id, item_id) DO UPDATE SET kind=excluded.kind, position_ms=excluded.position_ms, duration_ms=excluded.duration_ms, updated_at=excluded.updated_at, generation=excluded.generation, checkpoint_sequence=excluded.checkpoint_sequence, has_progress=1",
                arrayOf(profileId, itemId, kind.name, stablePosition, stableDuration, now, before.generation, checkpointSequence)
            )
            // This path only ever marks an item watched; unmarking happens only in setWatched.
            if (ended && kind != ContentKind.TV || ProfileLibrary.shouldMarkWatched(kind, stablePosition, stableDuration)) writeWatched(profileId, itemId, true, now)
            // Fires when position or duration changed, including the first save, because no
            // earlier progress compares as different.
            if (before.progress.let { it?.positionMs != stablePosition || it?.durationMs != stableDuration }) sync.localChange()
            val complete = (ended && kind != ContentKind.TV) || ProfileLibrary.shouldMarkWatched(kind, stablePosition, stableDuration)
            sync.checkpoint(profileId, itemId, kind, before.generation, checkpointSequence, stablePosition, stableDuration, complete)
            true
        }
    }

    @Synchronized
    fun seedProfiles(
        profiles: List<Profile>,
        snapshots: Map<String, ProfileSnapshot>,
        active: String?
    ) {
        ensureOpen()
        transaction { sync.seedProfiles(profiles, snapshots, active) }
    }
    /**
     * The following delegates run under the instance lock. Those that change state are wrapped in
     * transaction so the sync store's writes commit together or not at all; seriesAnchor and batch
     * are wrapped as well.
     */
    @Synchronized fun profiles(includeDeleted: Boolean = false): List<Profile> { ensureOpen(); return sync.profiles(includeDeleted) }
    @Synchronized fun activeProfileId(): String? { ensureOpen(); return sync.activeProfile() }
    @Synchronized fun selectProfile(id: String) { ensureOpen(); transaction { sync.selectProfile(id) } }
    @Synchronized fun createProfile(profile: Profile) { ensureOpen(); transaction { sync.createProfile(profile) } }
    @Synchronized fun updateProfile(id: String, name: String, color: Int): Profile { ensureOpen(); return transaction { sync.updateProfile(id, name, color) } }
    @Synchronized fun updateProfileAvatar(id: String, avatarId: String?): Profile {
        ensureOpen()
        return transaction { sync.updateAvatar(id, avatarId) }
    }
    @Synchronized fun updateProfile(id: String, name: String, color: Int, avatarId: String?): Profile { ensureOpen(); return transaction { sync.updateProfile(id, name, color, avatarId) } }
    @Synchronized fun deleteProfile(id: String): Profile { ensureOpen(); return transaction { sync.setDeleted(id, true) } }
    @Synchronized fun restoreProfile(id: String): Profile { ensureOpen(); return transaction { sync.setDeleted(id, false) } }
    @Synchronized fun updateViewerPreferences(id: String, value: ViewerPreferences) = ensureOpen().let { transaction { sync.updatePreferences(id, value) } }
    @Synchronized fun viewerPreferences(id: String): ViewerPreferences { ensureOpen(); return sync.preferences(id) }
    @Synchronized fun saveSubtitlePrefs(id: String, value: SubtitlePrefs) { ensureOpen(); transaction { sync.updateSubtitles(id, value) } }
    @Synchronized fun subtitlePrefs(id: String): SubtitlePrefs { ensureOpen(); return sync.subtitlePrefs(id) }
    @Synchronized fun renameSyncInstallation(name: String) { ensureOpen(); transaction { sync.renameInstallation(name) } }
    @Synchronized fun syncInstallation(): SyncInstallation { ensureOpen(); return sync.installation() }
    @Synchronized fun saveSyncSession(session: SyncSession) { ensureOpen(); transaction { sync.saveSession(session) } }
    @Synchronized fun syncSession(): SyncSession? { ensureOpen(); return sync.session() }
    @Synchronized fun clearSyncSession() { ensureOpen(); transaction { sync.clearSession() } }
    @Synchronized fun syncState(): SyncState { ensureOpen(); return sync.state() }
    @Synchronized fun confirmSyncProfiles() { ensureOpen(); transaction { sync.confirmProfiles() } }
    @Synchronized fun syncOutboxVersion(): Long { ensureOpen(); return sync.outboxVersion() }
    @Synchronized fun confirmSyncCatalogNamespace(id: String) { ensureOpen(); transaction { sync.confirmNamespace(id) } }
    @Synchronized fun observeCatalogueEpoch(epoch: String?) { ensureOpen(); transaction { sync.observeCatalogueEpoch(epoch) } }
    @Synchronized fun syncSeriesAnchor(localKey: String, namespace: String): SyncContentIdentity? { ensureOpen(); return transaction { sync.seriesAnchor(localKey, namespace) } }
    @Synchronized fun bindSyncContent(localKey: String, content: SyncContentIdentity, epoch: String, seriesLocalKey: String? = null) {
        ensureOpen(); transaction { sync.bind(localKey, content, epoch, seriesLocalKey) }
    }
    @Synchronized fun syncRemoteSeriesAnchors(localKey: String): List<SyncContentIdentity> { ensureOpen(); return sync.remoteSeriesAnchors(localKey) }
    @Synchronized fun syncBindingCandidates(after: Long, limit: Int = 200): List<Pair<Long, String>> {
        ensureOpen(); return sync.bindingCandidates(after, limit)
    }
    @Synchronized fun syncBatch(limit: Int = 20): SyncBatch? { ensureOpen(); return transaction { sync.batch(limit) } }
    @Synchronized fun syncRemoteBindingCandidates(after: Long, limit: Int = 200): List<Pair<Long, SyncContentIdentity>> {
        ensureOpen(); return sync.remoteBindingCandidates(after, limit)
    }
    /**
     * The state is read inside the same transaction, so it reflects the response just applied.
     */
    @Synchronized fun applySyncResponse(response: SyncResponse): SyncState { ensureOpen(); return transaction { sync.apply(response); sync.state() } }
    @Synchronized fun recordSyncStarted() { ensureOpen(); transaction { sync.started() } }
    @Synchronized fun recordSyncCancelled() { ensureOpen(); transaction { sync.cancelled() } }
    @Synchronized fun recordSyncFailure(kind: SyncFailureKind) { ensureOpen(); transaction { sync.failed(kind) } }
    @Synchronized fun resolveSyncConflict(id: String, useLocal: Boolean) { ensureOpen(); transaction { sync.resolve(id, useLocal) } }
    @Synchronized internal fun syncConflictRecords(limit: Int): List<ViewingSyncStore.Conflict> { ensureOpen(); return sync.conflicts(limit) }

    /**
     * Defaults describe an item with no row: generation 0 and sequence -1, so the first
     * beginPlayback yields generation 1 and the first derived checkpoint is 0.
     */
    private data class Record(
        val generation: Long = 0L,
        val sequence: Long = -1L,
        val progress: PlaybackProgress? = null
    )

    /**
     * rowId is the paging cursor for reconcileFavorites.
     */
    private data class LegacyFavorite(val rowId: Long, val profileId: String, val itemId: String)

    private fun record(profileId: String, itemId: String): Record =
        database.rawQuery(
            "SELECT generation, checkpoint_sequence, position_ms, duration_ms, updated_at, has_progress FROM viewing_progress WHERE profile_id = ? AND item_id = ?",
            arrayOf(profileId, itemId)
        ).use { cursor ->
            if (!cursor.moveToFirst()) return@use Record()
            Record(
                generation = cursor.getLong(0),
                sequence = cursor.getLong(1),
                progress = if (cursor.getInt(5) == 0) null else PlaybackProgress(itemId, cursor.getLong(2), cursor.getLong(3), cursor.getLong(4))
            )
        }

    /**
     * Turning watched off keeps the row with active 0 and a new timestamp rather than deleting it.
     */
    private fun writeWatched(profileId: String, itemId: String, value: Boolean, at: Long) {
        database.execSQL(
            "INSERT INTO viewing_watched(profile_id, item_id, active, updated_at) VALUES(?, ?, ?, ?) ON CONFLICT(profile_id, item_id) DO UPDATE SET active=excluded.active, updated_at=excluded.updated_at",
            arrayOf(profileId, itemId, if (value) 1 else 0, at)
        )
    }

    /**
     * Negative positions become 0. The upper clamp applies only when the duration is known (above
     * 0).
     */
    private fun boundedPosition(position: Long, duration: Long): Long =
        position.coerceAtLeast(0).let { clamped -> if (duration > 0) clamped.coerceAtMost(duration) else clamped }

    private fun nextGeneration(current: Long): Long {
        // Refuses to wrap past Long.MAX_VALUE into a negative value. The exception aborts the
        // surrounding transaction, which rolls it back.
        require(current < Long.MAX_VALUE)
        return current + 1L
    }

    private fun incrementSequence(current: Long): Long {
        require(current < Long.MAX_VALUE)
        return current + 1L
    }

    private fun <T> transaction(block: () -> T): T {
        // Assumes the caller already holds the instance lock, as every caller here does.
        database.beginTransaction()
        try {
            // The transaction is marked successful only if the block returns, so a throw rolls it
            // back. A block that returns false still commits, because it returns normally.
            return block().also { database.setTransactionSuccessful() }
        } finally {
            database.endTransaction()
        }
    }

    private fun ensureOpen() {
        // Throws IllegalStateException after close.
        check(!closed) { "Os dados de uso estão fechados." }
    }

    @Synchronized
    override fun close() {
        // A repeated close does nothing.
        if (closed) return
        closed = true
        try {
            // The key is zeroed even if closing the database throws.
            database.close()
        } finally {
            key.fill(0)
        }
    }

    companion object {
        /**
         * The file name under the app's database directory, resolved through getDatabasePath in
         * the constructor.
         */
        const val DATABASE_NAME = "viewing.v1.db"
    }
}
