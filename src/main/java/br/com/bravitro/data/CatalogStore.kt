package br.com.bravitro.data

import android.content.Context
import android.database.Cursor
import net.zetetic.database.DatabaseErrorHandler
import net.zetetic.database.Logger
import net.zetetic.database.NoopTarget
import net.zetetic.database.sqlcipher.SQLiteDatabase
import java.io.Closeable
import java.net.URI
import java.util.Locale
import java.util.UUID

/**
 * Takes the passphrase as raw bytes and implements Closeable, so a caller can release the native
 * handle and wipe the key copy by calling close().
 */
class CatalogStore(context: Context, passphrase: ByteArray) : Closeable {
    /**
     * Private copy of the passphrase, so the caller's array and this one can be wiped separately;
     * it is zeroed when opening fails and again in close().
     */
    private val key = passphrase.copyOf()
    /**
     * Memo of resolveSyncContentIdentity's database proof, keyed by epoch, origin and credentials
     * and holding both true and false results; insertion order lets the size check drop the oldest
     * entry first.
     */
    private val legacyTvProofCache = LinkedHashMap<LegacyTvProofKey, Boolean>()
    private val database: SQLiteDatabase
    /**
     * Set once by close() and checked by ensureOpen; a closed store throws IllegalStateException
     * from every query.
     */
    private var closed = false

    init {
        // An empty passphrase is rejected before any native library or file work happens.
        require(key.isNotEmpty()) { "A chave do catálogo não está disponível." }
        // Sends SQLCipher's own logging to a no-op target before the library is loaded and the
        // database opened.
        Logger.setTarget(NoopTarget())
        // The native library has to be loaded before openOrCreateDatabase is called below.
        System.loadLibrary("sqlcipher")
        val file = context.applicationContext.getDatabasePath(DATABASE_NAME)
        // getDatabasePath only builds the path, so the parent folder is created here; mkdirs does
        // nothing when it already exists.
        file.parentFile?.mkdirs()
        // Custom corruption handler: it closes the handle and raises an error, and it does nothing
        // to the file on disk, which matches the message saying the data were kept.
        val failureHandler = DatabaseErrorHandler { corrupt, _ ->
            runCatching { corrupt.close() }
            error("Não foi possível abrir o catálogo cifrado. Os dados foram preservados.")
        }
        var initialized: SQLiteDatabase? = null
        try {
            val opened = SQLiteDatabase.openOrCreateDatabase(file, key, null, failureHandler, null).also { initialized = it }
            fun drain(sql: String) {
                opened.rawQuery(sql, emptyArray()).use { cursor ->
                    while (cursor.moveToNext()) {
                        // Steps through the rows so the statement runs.
                    }
                }
            }
            drain("PRAGMA cipher_log_level = NONE")
            // In SQLite a negative cache_size is counted in KiB, so -4096 asks for about 4 MiB of
            // page cache.
            drain("PRAGMA cache_size = -4096")
            // Temporary tables and indices stay in memory rather than in temp files.
            drain("PRAGMA temp_store = MEMORY")
            // secure_delete makes SQLite overwrite freed content with zeros instead of leaving it
            // in free pages.
            drain("PRAGMA secure_delete = ON")
            // Base item table; migrateDetails later adds the EPG, detail and series columns.
            // search_title and search_group hold lowercased copies that filter() matches with
            // LIKE.
            opened.execSQL(
                """
                CREATE TABLE IF NOT EXISTS catalog_items (
                    id TEXT PRIMARY KEY NOT NULL,
                    sequence INTEGER NOT NULL,
                    title TEXT NOT NULL,
                    stream_url TEXT NOT NULL,
                    group_name TEXT NOT NULL,
                    kind TEXT NOT NULL,
                    logo TEXT,
                    inferred INTEGER NOT NULL,
                    search_title TEXT NOT NULL,
                    search_group TEXT NOT NULL
                )
            """.trimIndent(),
            )
            // These three indexes match the usual orderings: kind plus group plus sequence for
            // filtered pages, group plus sequence, and plain sequence for unfiltered paging.
            opened.execSQL("CREATE INDEX IF NOT EXISTS catalog_kind_group_sequence ON catalog_items(kind, group_name, sequence)")
            opened.execSQL("CREATE INDEX IF NOT EXISTS catalog_group_sequence ON catalog_items(group_name, sequence)")
            opened.execSQL("CREATE INDEX IF NOT EXISTS catalog_sequence ON catalog_items(sequence)")
            // The CHECK on singleton allows at most one metadata row, and replace() overwrites
            // that row with INSERT OR REPLACE.
            opened.execSQL(
                "CREATE TABLE IF NOT EXISTS catalog_metadata (singleton INTEGER PRIMARY KEY CHECK(singleton = 1), item_count INTEGER NOT NULL, source_label TEXT NOT NULL, demo INTEGER NOT NULL)",
            )
            // query_ids is the scratch table withIds fills for id-set filters; it is emptied on
            // every open so rows from an earlier session never leak into a query.
            opened.execSQL("CREATE TABLE IF NOT EXISTS query_ids (id TEXT PRIMARY KEY NOT NULL)")
            opened.execSQL("DELETE FROM query_ids")
            // Migrations must run in ascending version order. migrateClassification (7) writes to
            // epg_bindings, epg_settings (version 4) and epg_refresh (version 6), and each step
            // skips itself once user_version has reached its number.
            migrateDetails(opened)
            migrateEpg(opened)
            migrateSeriesContext(opened)
            migrateEpgRefresh(opened)
            migrateClassification(opened)
            // The field is assigned only after every setup step has succeeded.
            database = opened
        } catch (_: Exception) {
            // On any failure the partly opened handle is closed, the key copy is wiped and one
            // uniform error is thrown; the original exception is discarded.
            initialized?.let { opened -> runCatching { opened.close() } }
            key.fill(0)
            error("Não foi possível abrir o catálogo cifrado. Os dados foram preservados.")
        }
    }

    /**
     * Returns null until the first replace() has written the singleton metadata row.
     */
    @Synchronized
    fun metadata(): CatalogMetadata? {
        ensureOpen()
        return database.rawQuery(
            "SELECT item_count, source_label, demo FROM catalog_metadata WHERE singleton = 1",
            emptyArray(),
        ).use { cursor ->
            if (!cursor.moveToFirst()) null else CatalogMetadata(
                cursor.getInt(0),
                cursor.getString(1),
                cursor.getInt(2) != 0,
            )
        }
    }

    /**
     * replace() leaves exactly one flag named catalog-sync-epoch:<uuid>; this returns the text
     * after the first colon, or null before any catalogue has been stored.
     */
    @Synchronized
    fun syncCatalogueEpoch(): String? {
        ensureOpen()
        return database.rawQuery(
            "SELECT name FROM local_flags WHERE name LIKE 'catalog-sync-epoch:%' LIMIT 1",
            emptyArray(),
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0).substringAfter(':') else null
        }
    }

    /**
     * Keyset paging by rowid: pass the last rowid returned to get the next batch. The limit is
     * clamped, so afterRowId 0 with limit 1000 yields at most the first 500 rows. The rows come
     * from migrateClassification, and replace() deletes them all.
     */
    @Synchronized
    fun classificationRepairs(afterRowId: Long = 0L, limit: Int = 400): List<CatalogClassificationRepair> {
        ensureOpen()
        return database.rawQuery(
            "SELECT rowid,item_id,kind,previous_favorite_key,favorite_key " +
                "FROM catalog_classification_repairs WHERE rowid>? ORDER BY rowid LIMIT ?",
            arrayOf(afterRowId.toString(), limit.coerceIn(1, 500).toString()),
        ).use { cursor ->
            buildList {
                // ContentKind.valueOf throws if a stored kind is not an enum constant name.
                while (cursor.moveToNext()) add(CatalogClassificationRepair(
                    cursor.getLong(0),
                    cursor.getString(1),
                    ContentKind.valueOf(cursor.getString(2)),
                    cursor.getString(3),
                    cursor.getString(4),
                ))
            }
        }
    }

    /**
     * Tries the Xtream form first. For a TV item that form doesn't accept, it parses the stored
     * stream URL as user/pass/channel and proves those credentials by finding a MOVIE or SERIES
     * row on the same origin whose URL fromXtream accepts. It returns a TV identity built from the
     * channel number, or null at any failed step.
     */
    @Synchronized
    fun resolveSyncContentIdentity(item: StreamItem, confirmedNamespace: String): SyncContentIdentity? {
        ensureOpen()
        SyncContentIdentity.fromXtream(item, confirmedNamespace)?.let { return it }
        if (item.kind != ContentKind.TV) return null
        // UUID.fromString plus toString turns the namespace into canonical lowercase form; a
        // string that doesn't parse yields null.
        val namespace = runCatching {
            UUID.fromString(confirmedNamespace).toString()
        }.getOrNull() ?: return null
        // item() is also synchronized; the monitor is reentrant, so calling it here while holding
        // the lock is allowed.
        val current = item(item.id) ?: return null
        // The URL used for proof must be the one stored for this id as a TV item, not just the one
        // the caller passes in.
        if (current.kind != ContentKind.TV || current.url != item.url) return null
        val proof = syncProofUri(item.url) ?: return null
        // A raw path such as "/user/pass/123.ts" splits into ["user","pass","123.ts"]; exactly
        // three segments are needed, and the first two must not be blank.
        val path = proof.rawPath.orEmpty().removePrefix("/").split('/')
        if (path.size != 3 || path[0].isBlank() || path[1].isBlank()) return null
        // The last segment must be 1 to 20 digits with an optional extension of 1 to 8
        // alphanumerics: "00123.ts" gives "00123", while "abc" or "1.ts.x" gives null.
        val channelId = Regex("([0-9]{1,20})(?:\\.[A-Za-z0-9]{1,8})?").matchEntire(path[2])?.groupValues?.get(1) ?: return null
        // Putting the epoch in the key ties cached proofs to the current catalogue: once replace()
        // writes a new epoch, older entries no longer match.
        val key = LegacyTvProofKey(
            epoch = syncCatalogueEpoch().orEmpty(),
            origin = syncProofOrigin(proof),
            username = path[0],
            password = path[1],
        )
        val proven = legacyTvProofCache[key] ?: run {
            val defaultPort = if (proof.scheme == "https") 443 else 80
            val authorities = linkedSetOf(proof.rawAuthority)
            if (proof.port < 0) {
                authorities += proof.rawAuthority + ":" + defaultPort
            } else if (proof.port == defaultPort) {
                authorities += proof.rawAuthority.removeSuffix(":" + proof.port)
            }
            val patterns = authorities.flatMap { authority ->
                listOf("movie", "series").map { kind ->
                    "${proof.scheme}://$authority/$kind/${path[0]}/${path[1]}/"
                }
            }.map { value ->
                value.replace("\\", "\\\\")
                    .replace("%", "\\%")
                    .replace("_", "\\_") + "%"
            }
            // One LIKE per prefix, ORed together; SQLite's default LIKE ignores ASCII case, and
            // the exact checks below then compare the normalized origin and the credentials
            // strictly.
            val predicate = patterns.joinToString(" OR ") { "c.stream_url LIKE ? ESCAPE '\\'" }
            // LIMIT 48 caps how many rows are examined; a row that passes the SQL prefix still has
            // to pass the exact Kotlin checks.
            val matched = database.rawQuery(
                "SELECT c.stream_url,c.kind FROM catalog_items c " +
                    "WHERE c.kind IN ('MOVIE','SERIES') AND ($predicate) LIMIT 48",
                patterns.toTypedArray(),
            ).use { cursor ->
                var match = false
                // Stops at the first row that passes every check.
                while (!match && cursor.moveToNext()) {
                    val value = cursor.getString(0)
                    val parsed = syncProofUri(value) ?: continue
                    val parts = parsed.rawPath.orEmpty().removePrefix("/").split('/')
                    val kind = ContentKind.valueOf(cursor.getString(1))
                    // The exact test needs four path segments (kind/user/pass/id), the same
                    // normalized origin, identical credentials, and fromXtream accepting a copy of
                    // the item that carries the movie or series URL and kind.
                    match = parts.size == 4 &&
                        syncProofOrigin(parsed) == key.origin &&
                        parts[1] == key.username &&
                        parts[2] == key.password &&
                        SyncContentIdentity.fromXtream(
                            item.copy(url = value, kind = kind),
                            namespace,
                        ) != null
                }
                match
            }
            // Failures are cached too, so a credential pair that can't be proven is not queried
            // again until the epoch changes or the entry is evicted.
            legacyTvProofCache[key] = matched
            // FIFO eviction: the map keeps insertion order, so keys.first() is the oldest entry,
            // and the cache never holds more than 32.
            if (legacyTvProofCache.size > 32) {
                val oldest = legacyTvProofCache.keys.first()
                legacyTvProofCache.remove(oldest)
            }
            matched
        }
        if (!proven) return null
        // Leading zeros are dropped so padded ids match: "00123" becomes "123", and "000" becomes
        // "0".
        val normalizedChannel = channelId.trimStart('0').ifEmpty { "0" }
        return SyncContentIdentity(namespace, ContentKind.TV, normalizedChannel)
    }

    /**
     * Accepts only absolute http or https URIs that have a host and no user info, query or
     * fragment; a parse failure is caught and gives null.
     */
    private fun syncProofUri(address: String): URI? = runCatching {
        val uri = URI(address)
        uri.takeIf {
            it.scheme in setOf("http", "https") &&
                !it.host.isNullOrBlank() &&
                it.rawUserInfo == null &&
                it.rawQuery == null &&
                it.rawFragment == null
        }
    }.getOrNull()

    private fun syncProofOrigin(uri: URI): String =
        "${uri.scheme}://${uri.host.lowercase(Locale.ROOT)}:" +
            if (uri.port >= 0) uri.port else if (uri.scheme == "https") 443 else 80

    /**
     * The require throws unless providerId is 1 to 20 digits, so it can't carry LIKE wildcards.
     * The three patterns match URLs ending in /ID, /ID.ext or /ID?query, and at most three rows
     * are returned in catalogue order.
     */
    @Synchronized
    fun syncIdentityCandidates(kind: ContentKind, providerId: String): List<StreamItem> {
        ensureOpen()
        require(providerId.matches(Regex("[0-9]{1,20}")))
        return database.rawQuery(
            "SELECT $COLUMNS FROM catalog_items c " +
                "WHERE c.kind=? AND (c.stream_url LIKE ? OR c.stream_url LIKE ? OR c.stream_url LIKE ?) " +
                "ORDER BY c.sequence LIMIT 3",
            arrayOf(
                kind.name,
                "%/$providerId",
                "%/$providerId.%",
                "%/$providerId?%",
            ),
        ).use(::readItems)
    }

    /**
     * Rebuilds the whole catalogue in one transaction from the items produce pushes. check runs at
     * the start, before each item and before commit; if it or produce throws, the transaction ends
     * without success and the previous catalogue, metadata and epoch stay as they were. Returns
     * the number of distinct rows stored.
     */
    @Synchronized
    fun replace(label: String, demo: Boolean, check: () -> Unit = {}, produce: ((StreamItem) -> Unit) -> Unit): Int {
        ensureOpen()
        database.beginTransaction()
        try {
            check()
            database.execSQL("DELETE FROM catalog_items")
            database.execSQL("DELETE FROM catalog_classification_repairs")
            // sequence is a 1-based arrival counter, and it is the order every paged query sorts
            // by.
            var sequence = 0
            // For duplicate ids, the ON CONFLICT clause takes the later item's fields but keeps
            // the first sequence, since sequence is not in the SET list. For ids A, B, A, the row
            // for A keeps sequence 1 with the third item's title, the counter reaches 3, and the
            // count is 2.
            database.compileStatement(
                """
                INSERT INTO catalog_items (
                    id, sequence, title, stream_url, group_name, kind, logo, inferred, search_title, search_group,
                    epg_id, epg_url, description, cast_text, release_year, genre,
                    series_key, series_title, season, episode
                ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                ON CONFLICT(id) DO UPDATE SET
                    title=excluded.title, stream_url=excluded.stream_url, group_name=excluded.group_name,
                    kind=excluded.kind, logo=excluded.logo, inferred=excluded.inferred,
                    search_title=excluded.search_title, search_group=excluded.search_group,
                    epg_id=excluded.epg_id, epg_url=excluded.epg_url, description=excluded.description,
                    cast_text=excluded.cast_text, release_year=excluded.release_year, genre=excluded.genre,
                    series_key=excluded.series_key, series_title=excluded.series_title,
                    season=excluded.season, episode=excluded.episode
                """.trimIndent(),
            ).use { insert ->
                produce { item ->
                    check()
                    sequence += 1
                    // The cap counts produced items, duplicates included, and is checked before
                    // anything is bound.
                    if (sequence > CatalogLimits.MAX_ITEMS) throw IllegalArgumentException("A lista excede o limite de 500.000 itens.")
                    // The compiled statement is reused for every item, so the previous item's
                    // bindings are cleared first.
                    insert.clearBindings()
                    insert.bindString(1, item.id)
                    insert.bindLong(2, sequence.toLong())
                    insert.bindString(3, item.title)
                    insert.bindString(4, item.url)
                    insert.bindString(5, item.group)
                    insert.bindString(6, item.kind.name)
                    item.logo?.let { insert.bindString(7, it) } ?: insert.bindNull(7)
                    insert.bindLong(8, if (item.classificationInferred) 1L else 0L)
                    // Lowercasing with Locale.ROOT keeps the search columns the same regardless of
                    // device language; filter() lowercases the term the same way.
                    insert.bindString(9, item.title.lowercase(Locale.ROOT))
                    insert.bindString(10, item.group.lowercase(Locale.ROOT))
                    // bounded() strips control characters, trims and truncates, and turns an empty
                    // or blank result into null.
                    val epgId = bounded(item.epgId, ItemMetadataLimits.EPG_ID)
                    // An over-long EPG URL is dropped rather than truncated; otherwise
                    // M3uParser.safeHttpUrl decides the stored value, and null binds NULL.
                    val epgUrl = item.epgUrl?.takeIf { it.length <= ItemMetadataLimits.EPG_URL }
                        ?.let(M3uParser::safeHttpUrl)
                    val details = listOf(
                        epgId,
                        epgUrl,
                        bounded(item.description, ItemMetadataLimits.DESCRIPTION),
                        bounded(item.cast, ItemMetadataLimits.CAST),
                        bounded(item.year, ItemMetadataLimits.YEAR),
                        bounded(item.genre, ItemMetadataLimits.GENRE),
                    )
                    // The six details bind in list order to parameters 11 to 16, which are epg_id,
                    // epg_url, description, cast_text, release_year and genre.
                    details.forEachIndexed { offset, value ->
                        value?.let { insert.bindString(11 + offset, it) } ?: insert.bindNull(11 + offset)
                    }
                    // When SeriesIdentity.from returns null, all four series columns are bound
                    // NULL.
                    val identity = SeriesIdentity.from(item)
                    identity?.key?.let { insert.bindString(17, it) } ?: insert.bindNull(17)
                    identity?.title?.let { insert.bindString(18, it) } ?: insert.bindNull(18)
                    identity?.season?.let { insert.bindLong(19, it.toLong()) } ?: insert.bindNull(19)
                    identity?.episode?.let { insert.bindLong(20, it.toLong()) } ?: insert.bindNull(20)
                    insert.executeInsert()
                }
            }
            // The count is read back from the table rather than taken from sequence, so duplicates
            // are counted once.
            val count = count(where = "", args = emptyArray())
            database.execSQL(
                "INSERT OR REPLACE INTO catalog_metadata(singleton, item_count, source_label, demo) VALUES(1, ?, ?, ?)",
                arrayOf(count, label, if (demo) 1 else 0),
            )
            // Runs after the items are replaced, so bindings whose item is no longer a TV row are
            // pruned against the new catalogue.
            reconcileEpg(demo)
            // Epoch rotation: the old flag is removed and a fresh random one is inserted, which
            // makes existing legacyTvProofCache keys stale.
            database.execSQL("DELETE FROM local_flags WHERE name LIKE 'catalog-sync-epoch:%'")
            database.execSQL(
                "INSERT INTO local_flags(name) VALUES(?)",
                arrayOf("catalog-sync-epoch:${UUID.randomUUID()}"),
            )
            // A last cancellation check before commit, so a cancel that arrives during the
            // metadata or EPG steps still rolls everything back.
            check()
            database.setTransactionSuccessful()
            return count
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Returns one page plus the total match count for the given filters. limit is clamped to
     * 1..240 and offset to 0 or more. An empty id set returns an empty page with no database work,
     * while null means no id filter.
     */
    @Synchronized
    fun page(
        kind: ContentKind? = null,
        group: String? = null,
        term: String = "",
        ids: Set<String>? = null,
        offset: Int = 0,
        limit: Int = 120,
    ): CatalogPage {
        ensureOpen()
        if (ids != null && ids.isEmpty()) return CatalogPage(emptyList(), 0)
        return withIds(ids) {
            val filter = filter(kind, group, term, ids != null)
            // With no filters at all, the total comes from the metadata row instead of a COUNT(*)
            // over the whole table; it is 0 when no catalogue has been stored.
            val total = if (ids == null && kind == null && group == null && term.isBlank()) {
                metadata()?.count ?: 0
            } else {
                count(filter.where, filter.args.toTypedArray())
            }
            // LIMIT and OFFSET are appended after the filter arguments, matching their placeholder
            // positions at the end of the SQL.
            val rows = filter.args + listOf(limit.coerceIn(1, 240).toString(), offset.coerceAtLeast(0).toString())
            val items = database.rawQuery(
                "SELECT $COLUMNS FROM catalog_items c ${filter.where} ORDER BY c.sequence LIMIT ? OFFSET ?",
                rows.toTypedArray(),
            ).use(::readItems)
            CatalogPage(items, total)
        }
    }

    /**
     * Distinct group names for the filter, sorted ignoring ASCII case; an empty id set returns an
     * empty list.
     */
    @Synchronized
    fun groups(kind: ContentKind? = null, ids: Set<String>? = null): List<String> {
        ensureOpen()
        if (ids != null && ids.isEmpty()) return emptyList()
        return withIds(ids) {
            val filter = filter(kind, null, "", ids != null)
            database.rawQuery(
                "SELECT DISTINCT c.group_name FROM catalog_items c ${filter.where} ORDER BY c.group_name COLLATE NOCASE",
                filter.args.toTypedArray(),
            ).use { cursor ->
                buildList { while (cursor.moveToNext()) add(cursor.getString(0)) }
            }
        }
    }

    /**
     * Looks up one row by primary key, or returns null when the id is absent.
     */
    @Synchronized
    fun item(id: String): StreamItem? {
        ensureOpen()
        return database.rawQuery(
            "SELECT $COLUMNS FROM catalog_items c WHERE c.id = ? LIMIT 1",
            arrayOf(id),
        ).use { cursor -> if (cursor.moveToFirst()) readItem(cursor) else null }
    }

    /**
     * Finds the TV page that contains itemId, ordered by sequence then id. With pageSize 40, 100
     * channels and 95 before the item, the offset 95 rounds down to 80. A given offset of 500
     * rounds to 480 and is then capped at the last page start, ((100-1)/40)*40 = 80. Returns an
     * empty page when the item is not a TV row.
     */
    @Synchronized
    fun channelPageForItem(itemId: String, offset: Int? = null, limit: Int = 40): ChannelPage {
        ensureOpen()
        val sequence = channelSequence(itemId) ?: return ChannelPage(emptyList(), 0, 0)
        val pageSize = limit.coerceIn(1, 120)
        val total = count("WHERE c.kind = 'TV'", emptyArray())
        if (total == 0) return ChannelPage(emptyList(), 0, 0)
        // Counts the channels that sort before the item, using the same sequence-then-id tie-break
        // as the page query below.
        val currentOffset = offset ?: count(
            "WHERE c.kind = 'TV' AND (c.sequence < ? OR (c.sequence = ? AND c.id < ?))",
            arrayOf(sequence.toString(), sequence.toString(), itemId),
        )
        // Rounds the offset down to a multiple of pageSize, so the page always starts on a page
        // boundary.
        val normalizedOffset = (currentOffset.coerceAtLeast(0) / pageSize) * pageSize
        val boundedOffset = normalizedOffset.coerceAtMost(((total - 1) / pageSize) * pageSize)
        val items = database.rawQuery(
            "SELECT $COLUMNS FROM catalog_items c WHERE c.kind = 'TV' ORDER BY c.sequence, c.id LIMIT ? OFFSET ?",
            arrayOf(pageSize.toString(), boundedOffset.toString()),
        ).use(::readItems)
        return ChannelPage(items, total, boundedOffset)
    }

    @Synchronized
    fun adjacentChannel(itemId: String, direction: Int): StreamItem? {
        ensureOpen()
        // Only the sign of direction matters, and zero returns null; there is no wrap-around, so
        // moving past either end returns null.
        if (direction == 0) return null
        val sequence = channelSequence(itemId) ?: return null
        val forward = direction > 0
        return database.rawQuery(
            "SELECT $COLUMNS FROM catalog_items c " +
                "WHERE c.kind = 'TV' AND c.sequence ${if (forward) ">" else "<"} ? " +
                "ORDER BY c.sequence ${if (forward) "" else "DESC"}, c.id LIMIT 1",
            arrayOf(sequence.toString()),
        ).use { cursor -> if (cursor.moveToFirst()) readItem(cursor) else null }
    }

    /**
     * Returns null for ids that are missing or not TV, which makes both channel navigation methods
     * return empty results.
     */
    private fun channelSequence(itemId: String): Long? =
        database.rawQuery(
            "SELECT sequence FROM catalog_items WHERE id = ? AND kind = 'TV' LIMIT 1",
            arrayOf(itemId),
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else null }

    /**
     * Fetches in chunks of 400 ids to keep each statement's bound parameters bounded. The result
     * follows the input order: ids [B, A, B, X] with X missing give [B, A, B].
     */
    @Synchronized
    fun itemsByIds(ids: List<String>): List<StreamItem> {
        ensureOpen()
        if (ids.isEmpty()) return emptyList()
        val result = HashMap<String, StreamItem>()
        ids.distinct().chunked(400).forEach { chunk ->
            val placeholders = chunk.joinToString(",") { "?" }
            database.rawQuery("SELECT $COLUMNS FROM catalog_items c WHERE c.id IN ($placeholders)", chunk.toTypedArray())
                .use { cursor ->
                    while (cursor.moveToNext()) readItem(cursor).let { result[it.id] = it }
                }
        }
        return ids.mapNotNull(result::get)
    }

    /**
     * Throws if the item is missing. A non-series item gets its own title, no seasons and a total
     * of 0. For a series, NULL seasons are listed as 0, and the total counts every episode under
     * the series key.
     */
    @Synchronized
    fun contentGroup(itemId: String): ContentGroup {
        ensureOpen()
        val item = item(itemId) ?: throw IllegalArgumentException("Este item não está no catálogo atual.")
        val identity = SeriesIdentity.from(item) ?: return ContentGroup(item, item.title, emptyList(), 0)
        val seasons = database.rawQuery(
            "SELECT DISTINCT COALESCE(season, 0) FROM catalog_items WHERE kind = 'SERIES' AND series_key = ? ORDER BY COALESCE(season, 0)",
            arrayOf(identity.key),
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getInt(0)) } }
        val total = count(
            "WHERE c.kind = 'SERIES' AND c.series_key = ?",
            arrayOf(identity.key),
        )
        return ContentGroup(item, identity.title, seasons, total)
    }

    /**
     * season null means all episodes; 0 means episodes whose season is NULL or 0; any other value
     * is an exact match. Numbered seasons and episodes sort ascending before unnumbered ones, and
     * sequence breaks ties.
     */
    @Synchronized
    fun episodes(itemId: String, season: Int?, offset: Int = 0, limit: Int = 60): CatalogPage {
        ensureOpen()
        val item = item(itemId) ?: return CatalogPage(emptyList(), 0)
        val identity = SeriesIdentity.from(item) ?: return CatalogPage(emptyList(), 0)
        val seasonClause = when {
            season == null -> ""
            season == 0 -> " AND (c.season IS NULL OR c.season = 0)"
            else -> " AND c.season = ?"
        }
        // The series key always binds first; the season binds second only in the exact-match case,
        // matching the placeholder order in where.
        val args = mutableListOf(identity.key).apply { if (season != null && season != 0) add(season.toString()) }
        val where = "WHERE c.kind = 'SERIES' AND c.series_key = ?$seasonClause"
        val total = count(where, args.toTypedArray())
        val rows = args + listOf(limit.coerceIn(1, 240).toString(), offset.coerceAtLeast(0).toString())
        val items = database.rawQuery(
            "SELECT $COLUMNS FROM catalog_items c $where " +
                "ORDER BY CASE WHEN c.season IS NULL THEN 1 ELSE 0 END, c.season, " +
                "CASE WHEN c.episode IS NULL THEN 1 ELSE 0 END, c.episode, c.sequence LIMIT ? OFFSET ?",
            rows.toTypedArray(),
        ).use(::readItems)
        return CatalogPage(items, total)
    }

    /**
     * Walks the series in pages of 120, asks the watched callback about each page's ids, and
     * returns the first episode not in the returned set. It returns null when every episode is
     * watched or the item isn't a series. The callback runs while this store's lock is held.
     */
    @Synchronized
    fun nextUnwatchedEpisode(
        itemId: String,
        season: Int?,
        watched: (List<String>) -> Set<String>,
    ): StreamItem? {
        ensureOpen()
        val start = item(itemId) ?: return null
        if (SeriesIdentity.from(start) == null) return null
        var offset = 0
        do {
            val page = episodes(itemId, season, offset, 120)
            if (page.items.isEmpty()) return null
            val completed = watched(page.items.map { it.id })
            page.items.firstOrNull { it.id !in completed }?.let { return it }
            // Advances by the rows actually returned; the loop ends once offset reaches the total,
            // or earlier if a page comes back empty.
            offset += page.items.size
        } while (offset < page.total)
        return null
    }

    /**
     * Needs both season and episode numbers. It returns the lowest (season, episode) pair above
     * the current one, so S1E10 leads to S1E11 if present and otherwise to the first numbered
     * episode of a later season; unnumbered episodes are never returned.
     */
    @Synchronized
    fun nextEpisodeAfter(itemId: String): StreamItem? {
        ensureOpen()
        val item = item(itemId) ?: return null
        val identity = SeriesIdentity.from(item) ?: return null
        val season = identity.season ?: return null
        val episode = identity.episode ?: return null
        return database.rawQuery(
            "SELECT $COLUMNS FROM catalog_items c " +
                "WHERE c.kind = 'SERIES' AND c.series_key = ? AND c.season IS NOT NULL AND c.episode IS NOT NULL " +
                "AND (c.season > ? OR (c.season = ? AND c.episode > ?)) ORDER BY c.season, c.episode, c.sequence, c.id LIMIT 1",
            arrayOf(identity.key, season.toString(), season.toString(), episode.toString()),
        ).use { cursor -> if (cursor.moveToFirst()) readItem(cursor) else null }
    }

    /**
     * Lists series rather than episodes: one representative row per series key. An empty id set
     * returns an empty page.
     */
    @Synchronized
    fun groupedSeriesPage(
        group: String? = null,
        term: String = "",
        ids: Set<String>? = null,
        offset: Int = 0,
        limit: Int = 120,
    ): CatalogPage {
        ensureOpen()
        if (ids != null && ids.isEmpty()) return CatalogPage(emptyList(), 0)
        return withIds(ids) { groupedSeries(group, term, ids != null, offset, limit, null) }
    }

    /**
     * Groups the SERIES rows that match the filter by series_key, and picks each group's row with
     * the smallest sequence, retitled with series_title. The total is the number of groups.
     * excludeKey removes one series, which related() uses to leave out the item's own series.
     */
    private fun groupedSeries(
        group: String?,
        term: String,
        hasIds: Boolean,
        offset: Int,
        limit: Int,
        excludeKey: String? = null,
    ): CatalogPage {
        val filter = filter(ContentKind.SERIES, group, term, hasIds)
        val extra = if (excludeKey == null) "" else " AND c.series_key != ?"
        val where = filter.where + extra
        val args = filter.args + listOfNotNull(excludeKey)
        // first_sequence identifies each group's representative, and the join below uses it to
        // fetch that exact row.
        val grouped = "SELECT c.series_key, MIN(c.sequence) AS first_sequence FROM catalog_items c $where GROUP BY c.series_key"
        val total = database.rawQuery(
            "SELECT COUNT(*) FROM ($grouped)",
            args.toTypedArray(),
        ).use { cursor -> cursor.moveToFirst(); cursor.getInt(0) }
        val rows = args + listOf(limit.coerceIn(1, 240).toString(), offset.coerceAtLeast(0).toString())
        val items = database.rawQuery(
            "SELECT $COLUMNS, c.series_title FROM catalog_items c " +
                "JOIN ($grouped) g ON c.series_key = g.series_key AND c.sequence = g.first_sequence " +
                "ORDER BY c.sequence LIMIT ? OFFSET ?",
            rows.toTypedArray(),
        ).use { cursor ->
            buildList {
                // Index 13 is the series_title column appended after the 13 columns in COLUMNS
                // (indexes 0 to 12).
                while (cursor.moveToNext()) add(readItem(cursor).copy(title = cursor.getString(13)))
            }
        }
        return CatalogPage(items, total)
    }

    /**
     * For a series, returns other series from the same group, with the item's own series excluded;
     * otherwise, items of the same kind and group except the item itself. limit is clamped to
     * 1..24.
     */
    @Synchronized
    fun related(itemId: String, limit: Int = 12): List<StreamItem> {
        ensureOpen()
        val item = item(itemId) ?: return emptyList()
        val boundedLimit = limit.coerceIn(1, 24)
        val identity = SeriesIdentity.from(item)
        return if (identity != null) {
            groupedSeries(item.group, "", false, 0, boundedLimit, identity.key).items
        } else {
            database.rawQuery(
                "SELECT $COLUMNS FROM catalog_items c WHERE c.kind = ? AND c.group_name = ? AND c.id != ? ORDER BY c.sequence LIMIT ?",
                arrayOf(item.kind.name, item.group, item.id, boundedLimit.toString()),
            ).use(::readItems)
        }
    }

    /**
     * Returns the subset of itemIds marked watched for this profile, queried in chunks of 400 plus
     * one parameter for the profile id.
     */
    @Synchronized
    fun watched(profileId: String, itemIds: List<String>): Set<String> {
        ensureOpen()
        val result = HashSet<String>()
        itemIds.distinct().chunked(400).forEach { chunk ->
            val placeholders = chunk.joinToString(",") { "?" }
            val args = listOf(profileId) + chunk
            database.rawQuery(
                "SELECT item_id FROM watched_items WHERE profile_id = ? AND item_id IN ($placeholders)",
                args.toTypedArray(),
            ).use { cursor -> while (cursor.moveToNext()) result.add(cursor.getString(0)) }
        }
        return result
    }

    /**
     * true inserts or refreshes the row with the current wall-clock time; false deletes it, and
     * deleting an absent row has no effect.
     */
    @Synchronized
    fun setWatched(profileId: String, itemId: String, value: Boolean) {
        ensureOpen()
        if (value) {
            database.execSQL(
                "INSERT OR REPLACE INTO watched_items(profile_id, item_id, watched_at) VALUES(?, ?, ?)",
                arrayOf(profileId, itemId, System.currentTimeMillis()),
            )
        } else {
            database.execSQL(
                "DELETE FROM watched_items WHERE profile_id = ? AND item_id = ?",
                arrayOf(profileId, itemId),
            )
        }
    }

    /**
     * Streams every watched row in rowid batches of 500 and calls consume while the lock is held.
     * The loop stops after the first empty batch, so there is always one final query that returns
     * no rows.
     */
    @Synchronized
    fun forEachWatched(consume: (profileId: String, itemId: String, watchedAt: Long) -> Unit) {
        ensureOpen()
        var lastRowId = 0L
        do {
            var count = 0
            database.rawQuery(
                "SELECT rowid, profile_id, item_id, watched_at FROM watched_items WHERE rowid > ? ORDER BY rowid LIMIT 500",
                arrayOf(lastRowId.toString()),
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    lastRowId = cursor.getLong(0)
                    consume(cursor.getString(1), cursor.getString(2), cursor.getLong(3))
                    count++
                }
            }
        } while (count != 0)
    }

    /**
     * One-time import of watched state from profile history, guarded by the watched-history-v1
     * flag. Entries whose item is not in the catalogue are skipped. The flag is written in the
     * same transaction, so a failure rolls everything back and the import runs again on the next
     * call.
     */
    @Synchronized
    fun seedWatchedHistory(profiles: Map<String, ProfileSnapshot>) {
        ensureOpen()
        val seeded = database.rawQuery(
            "SELECT 1 FROM local_flags WHERE name = 'watched-history-v1'",
            emptyArray(),
        ).use { it.moveToFirst() }
        if (seeded) return
        database.beginTransaction()
        try {
            profiles.forEach { (profileId, profile) ->
                profile.history.forEach { progress ->
                    val kind = item(progress.itemId)?.kind
                    if (kind != null && ProfileLibrary.shouldMarkWatched(kind, progress.positionMs, progress.durationMs)) {
                        // setWatched runs inside the open transaction here, so its writes commit
                        // or roll back together with the flag.
                        setWatched(profileId, progress.itemId, true)
                    }
                }
            }
            database.execSQL("INSERT INTO local_flags(name) VALUES('watched-history-v1')")
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Loads guide data in one transaction, and a demo catalogue is rejected up front. Bindings
     * either stay as they are (pruned, and optionally re-seeded from epg_id) or are replaced from
     * readBindings. Programmes are then replaced within the window. If no binding or no active
     * programme remains, a require fails, the transaction rolls back and the previous guide stays
     * intact.
     */
    @Synchronized
    internal fun configureEpg(
        sources: EpgSources,
        nowMs: Long = System.currentTimeMillis(),
        readBindings: (((StreamItem) -> Unit) -> Unit)? = null,
        reuseBindingsOnly: Boolean = false,
        check: () -> Unit = {},
        readProgrammes: (((EpgProgramme) -> Unit) -> Unit),
    ): EpgStatus {
        ensureOpen()
        require(metadata()?.demo != true) { "Importe sua lista de canais antes de configurar o guia." }
        database.beginTransaction()
        try {
            check()
            if (readBindings == null) {
                pruneEpgBindings()
                if (!reuseBindingsOnly) {
                    seedEpgBindings()
                }
            } else {
                database.execSQL("DELETE FROM epg_bindings")
                // The INSERT...SELECT writes a row only when the id exists as a TV item, so
                // unknown or non-TV ids insert nothing.
                database.compileStatement("INSERT OR REPLACE INTO epg_bindings(item_id, channel_id) SELECT id, ? FROM catalog_items WHERE id = ? AND kind = 'TV'")
                    .use { insert ->
                        check()
                        readBindings { item ->
                            check()
                            if (item.kind != ContentKind.TV) return@readBindings
                            // Blank, over-long or control-character channel ids are skipped.
                            val channelId = channelId(item.epgId) ?: return@readBindings
                            insert.clearBindings()
                            insert.bindString(1, channelId)
                            insert.bindString(2, item.id)
                            insert.executeInsert()
                        }
                    }
            }
            require(epgBindingCount() > 0) { "Não foi possível vincular o guia aos canais desta lista." }
            database.execSQL("DELETE FROM epg_programmes")
            // Remembers, per channel id, whether any binding uses it, so the EXISTS query runs
            // once per distinct channel.
            val knownChannel = LinkedHashMap<String, Boolean>()
            var seenProgrammes = 0
            database.compileStatement("SELECT EXISTS(SELECT 1 FROM epg_bindings WHERE channel_id = ?)").use { exists ->
                database.compileStatement("INSERT OR IGNORE INTO epg_programmes(channel_id, title, description, start_ms, end_ms) VALUES(?, ?, ?, ?, ?)").use { insert ->
                    check()
                    readProgrammes { programme ->
                        check()
                        seenProgrammes += 1
                        // Every programme counts toward the 2,000,000 cap, including ones skipped
                        // below.
                        require(seenProgrammes <= 2_000_000) { "O guia excede o limite permitido." }
                        val channelId = channelId(programme.channelId) ?: return@readProgrammes
                        val title = guideText(programme.title, 240) ?: return@readProgrammes
                        // A programme is kept only if it starts after 0, ends after its start, has
                        // not ended by nowMs, starts before nowMs plus three days, and lasts at
                        // most 48 hours (172,800,000 ms). With nowMs 1,000, a programme from 500
                        // to 2,000 is kept, while one ending at 900 is dropped.
                        if (programme.startMs <= 0L || programme.endMs <= programme.startMs ||
                            programme.endMs <= nowMs || programme.startMs >= nowMs + EPG_WINDOW_MS ||
                            programme.endMs - programme.startMs > 172_800_000L
                        ) {
                            return@readProgrammes
                        }
                        val linked = knownChannel[channelId] ?: run {
                            exists.clearBindings()
                            exists.bindString(1, channelId)
                            (exists.simpleQueryForLong() != 0L).also { knownChannel[channelId] = it }
                        }
                        if (!linked) return@readProgrammes
                        insert.clearBindings()
                        insert.bindString(1, channelId)
                        insert.bindString(2, title)
                        // Descriptions keep newlines and tabs, drop other control characters and
                        // are cut to 4,000 characters; empty ones become NULL.
                        guideText(programme.description, 4_000)?.let { insert.bindString(3, it) } ?: insert.bindNull(3)
                        insert.bindLong(4, programme.startMs)
                        insert.bindLong(5, programme.endMs)
                        // The primary key (channel, start, end, title) makes INSERT OR IGNORE drop
                        // exact duplicates.
                        insert.executeInsert()
                    }
                }
            }
            // Counts with the same window as epgProgrammes, so success means the guide will
            // actually show something right now.
            val active = epgProgrammeCount(nowMs)
            require(active > 0) { "O guia não forneceu programação vinculada disponível." }
            database.execSQL(
                "INSERT OR REPLACE INTO epg_settings(singleton, input_url, xmltv_url, updated_at) VALUES(1, ?, ?, ?)",
                arrayOf(sources.inputUrl, sources.xmlTvUrl, nowMs),
            )
            // A successful load resets failures and the retry time, and writes a new revision.
            database.execSQL(
                "UPDATE epg_refresh SET last_attempt_at = ?, last_success_at = ?, failures = 0, " +
                    "next_retry_at = 0, revision = ? WHERE singleton = 1",
                arrayOf(nowMs, nowMs, UUID.randomUUID().toString()),
            )
            // The status is computed inside the transaction, and commit happens only after the
            // final check passes.
            return epgStatus(nowMs).also {
                check()
                database.setTransactionSuccessful()
            }
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Returns the default status when no settings row exists or the catalogue is a demo; otherwise
     * configured means at least one binding exists, and the programme count uses the three-day
     * window.
     */
    @Synchronized
    fun epgStatus(nowMs: Long = System.currentTimeMillis()): EpgStatus {
        ensureOpen()
        val updatedAt = database.rawQuery("SELECT updated_at FROM epg_settings WHERE singleton = 1", emptyArray())
            .use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else null }
        if (updatedAt == null) return EpgStatus()
        if (metadata()?.demo == true) return EpgStatus()
        val bindings = epgBindingCount()
        return EpgStatus(bindings > 0, bindings, epgProgrammeCount(nowMs), updatedAt)
    }

    @Synchronized
    fun epgInputUrl(): String? {
        ensureOpen()
        return database.rawQuery("SELECT input_url FROM epg_settings WHERE singleton = 1", emptyArray())
            .use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
    }

    /**
     * Returns null unless the guide currently counts as configured; the third EpgSources argument
     * is always null here.
     */
    @Synchronized
    internal fun epgSourcesForRefresh(): EpgSources? {
        ensureOpen()
        if (!epgStatus().configured) return null
        return database.rawQuery(
            "SELECT input_url, xmltv_url FROM epg_settings WHERE singleton = 1",
            emptyArray(),
        ).use { cursor ->
            if (cursor.moveToFirst()) EpgSources(cursor.getString(0), cursor.getString(1), null) else null
        }
    }

    /**
     * Reads the singleton row seeded by migrateEpgRefresh, and throws if it is missing. Staleness
     * and cooldown are worked out by EpgRefreshPolicy from the current status and the stored retry
     * time.
     */
    @Synchronized
    fun epgRefreshStatus(nowMs: Long = System.currentTimeMillis(), refreshing: Boolean = false): EpgRefreshStatus {
        ensureOpen()
        val status = epgStatus(nowMs)
        return database.rawQuery(
            "SELECT last_attempt_at, last_success_at, last_failure_at, next_retry_at, failures, revision " +
                "FROM epg_refresh WHERE singleton = 1",
            emptyArray(),
        ).use { cursor ->
            check(cursor.moveToFirst()) { "Não foi possível ler o estado da programação." }
            val nextRetryAt = cursor.getLong(3)
            EpgRefreshStatus(
                status,
                cursor.getLong(0),
                cursor.getLong(1),
                cursor.getLong(2),
                nextRetryAt,
                cursor.getInt(4),
                cursor.getString(5),
                refreshing,
                EpgRefreshPolicy.isStale(status, nowMs),
                EpgRefreshPolicy.isCoolingDown(nextRetryAt, nowMs),
            )
        }
    }

    /**
     * Schedules the next retry as though this attempt were failure number failures+1, but doesn't
     * change the stored failures. A stored 3 gives retryAt(now, 4); a stored value is clamped to
     * 0..30 before the +1.
     */
    @Synchronized
    internal fun recordEpgAttempt(nowMs: Long = System.currentTimeMillis()) {
        ensureOpen()
        val failures = database.rawQuery(
            "SELECT failures FROM epg_refresh WHERE singleton = 1",
            emptyArray(),
        ).use { cursor ->
            check(cursor.moveToFirst())
            cursor.getInt(0).coerceIn(0, 30)
        } + 1
        database.execSQL(
            "UPDATE epg_refresh SET last_attempt_at = ?, next_retry_at = ? WHERE singleton = 1",
            arrayOf(nowMs, EpgRefreshPolicy.retryAt(nowMs, failures)),
        )
    }

    /**
     * Read and write are in one transaction so the counter increments once per call. Because of
     * the clamp, the stored value never goes above 31.
     */
    @Synchronized
    internal fun recordEpgFailure(nowMs: Long = System.currentTimeMillis()) {
        ensureOpen()
        database.beginTransaction()
        try {
            val current = database.rawQuery(
                "SELECT failures FROM epg_refresh WHERE singleton = 1",
                emptyArray(),
            ).use { cursor ->
                check(cursor.moveToFirst())
                cursor.getInt(0).coerceIn(0, 30)
            }
            val failures = current + 1
            database.execSQL(
                "UPDATE epg_refresh SET last_failure_at = ?, failures = ?, next_retry_at = ? WHERE singleton = 1",
                arrayOf(nowMs, failures, EpgRefreshPolicy.retryAt(nowMs, failures)),
            )
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Up to six programmes overlapping [now, now + 3 days) on the channel bound to this TV item,
     * earliest first; a demo catalogue returns nothing.
     */
    @Synchronized
    fun epgProgrammes(itemId: String, nowMs: Long = System.currentTimeMillis()): List<Programme> {
        ensureOpen()
        if (metadata()?.demo == true) return emptyList()
        return database.rawQuery(
            "SELECT p.title, p.description, p.start_ms, p.end_ms " +
                "FROM epg_bindings b " +
                "JOIN catalog_items c ON c.id = b.item_id " +
                "JOIN epg_programmes p ON p.channel_id = b.channel_id " +
                "WHERE b.item_id = ? AND c.kind = 'TV' AND p.end_ms > ? AND p.start_ms < ? " +
                "ORDER BY p.start_ms, p.end_ms LIMIT 6",
            arrayOf(itemId, nowMs.toString(), (nowMs + EPG_WINDOW_MS).toString()),
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(
                        Programme(
                            cursor.getString(0),
                            if (cursor.isNull(1)) null else cursor.getString(1),
                            cursor.getLong(2),
                            cursor.getLong(3),
                        ),
                    )
                }
            }
        }
    }

    /**
     * Makes two passes over the day's programmes. The first groups football programmes into
     * candidates by FootballSchedule.groupId, keeping favorite and replay flags. The second
     * collects up to 24 bound TV channels for each candidate on the requested page. The page flag
     * reports more candidates, and truncated reports that a row, group or channel cap was reached.
     */
    @Synchronized
    fun footballBroadcasts(
        dayStartMs: Long,
        dayEndMs: Long,
        offset: Int = 0,
        limit: Int = 60,
        favoriteOnly: Boolean = false,
        favoriteTeam: String = "São Paulo",
    ): FootballPage {
        ensureOpen()
        // The window may be up to 25 hours (90,000,000 ms), which allows a day with an extra hour.
        require(dayStartMs >= 0L && dayEndMs > dayStartMs && dayEndMs - dayStartMs <= DAY_MS + 60L * 60L * 1_000L) {
            "Selecione um dia válido no horário de Brasília."
        }
        if (metadata()?.demo == true) return FootballPage(emptyList(), false)

        val groups = LinkedHashMap<String, FootballCandidate>()
        // The scan is the left operand of ||, so it always runs; truncated is true when it hit the
        // row cap or the group map reached its cap.
        var truncated = scanFootballDay(dayStartMs, dayEndMs, descriptions = true) { cursor ->
            val title = cursor.getString(2)
            val description = cursor.takeIf { !it.isNull(3) }?.getString(3)
            if (!FootballSchedule.isFootball(title, description)) return@scanFootballDay
            val favorite = FootballSchedule.isFavorite(title, description, favoriteTeam)
            if (favoriteOnly && !favorite) return@scanFootballDay
            val rawStart = cursor.getLong(4)
            val rawEnd = cursor.getLong(5)
            val id = FootballSchedule.groupId(title, description, rawStart, rawEnd, cursor.getString(1))
            val previous = groups[id]
            val replay = FootballSchedule.isReplay(title, description)
            // A repeated group is upgraded when the new row adds replay or favorite status; rowId
            // moves to the first favorite row, so its description is the one shown.
            if (previous != null) {
                if ((replay && !previous.replay) || (favorite && !previous.favorite)) {
                    groups[id] = previous.copy(
                        replay = previous.replay || replay,
                        favorite = previous.favorite || favorite,
                        rowId = if (favorite && !previous.favorite) cursor.getLong(0) else previous.rowId,
                    )
                }
            } else if (groups.size < FOOTBALL_MAX_GROUPS) {
                groups[id] = FootballCandidate(
                    id = id,
                    title = title,
                    startMs = rawStart,
                    endMs = rawEnd,
                    rowId = cursor.getLong(0),
                    favorite = favorite,
                    replay = replay,
                )
            }
        } || groups.size >= FOOTBALL_MAX_GROUPS

        // Favorites first, then by start, end and case-insensitive title.
        val ordered = groups.values.sortedWith(
            compareByDescending<FootballCandidate> { it.favorite }
                .thenBy { it.startMs }
                .thenBy { it.endMs }
                .thenBy { it.title.lowercase(Locale.ROOT) },
        )
        // With 10 candidates, offset 8 and limit 5, the page covers indexes 8 to 9, and since end
        // equals size there is no next page.
        val start = offset.coerceAtLeast(0).coerceAtMost(ordered.size)
        val end = (start + limit.coerceIn(1, 120)).coerceAtMost(ordered.size)
        val selected = ordered.subList(start, end)
        if (selected.isEmpty()) return FootballPage(emptyList(), false, truncated)

        val selectedIds = selected.mapTo(HashSet(), FootballCandidate::id)
        val selectedWindows = selected.mapTo(HashSet()) { it.startMs to it.endMs }
        val descriptions = HashMap<Long, String?>()
        // Descriptions are fetched only for the chosen representative rows of the page.
        database.rawQuery(
            "SELECT rowid, description FROM epg_programmes WHERE rowid IN (${selected.joinToString(",") { "?" }})",
            selected.map { it.rowId.toString() }.toTypedArray(),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                descriptions[cursor.getLong(0)] = cursor.takeIf { !it.isNull(1) }?.getString(1)
            }
        }

        // One insertion-ordered channel map per selected candidate, so channels keep the order in
        // which they were found.
        val channelsPerGroup = selected.associateTo(LinkedHashMap(selected.size)) {
            it.id to LinkedHashMap<String, StreamItem>()
        }
        val channelCache = LinkedHashMap<String, List<StreamItem>>()
        // The second scan repeats the day query and keeps only rows whose group id is on the page.
        val channelsTruncated = scanFootballDay(dayStartMs, dayEndMs, descriptions = true) { cursor ->
            val rawStart = cursor.getLong(4)
            val rawEnd = cursor.getLong(5)
            // A cheap time-window test runs before groupId is computed.
            if (rawStart to rawEnd !in selectedWindows) return@scanFootballDay
            val id = FootballSchedule.groupId(
                cursor.getString(2),
                cursor.takeIf { !it.isNull(3) }?.getString(3),
                rawStart,
                rawEnd,
                cursor.getString(1),
            )
            if (id !in selectedIds) return@scanFootballDay
            val channelId = cursor.getString(1)
            // Each channel id's bound TV items (up to 25, in catalogue order) are loaded once and
            // reused across groups.
            val channels = channelCache.getOrPut(channelId) {
                database.rawQuery(
                    "SELECT $COLUMNS FROM epg_bindings b " +
                        "JOIN catalog_items c ON c.id = b.item_id " +
                        "WHERE b.channel_id = ? AND c.kind = 'TV' ORDER BY c.sequence, c.id LIMIT 25",
                    arrayOf(channelId),
                ).use(::readItems)
            }
            val group = channelsPerGroup.getValue(id)
            channels.forEach { item ->
                if (item.id in group) return@forEach
                // Each broadcast lists at most 24 channels, and any extra channel sets truncated.
                if (group.size >= FOOTBALL_MAX_CHANNELS) {
                    truncated = true
                    return@forEach
                }
                group[item.id] = item
            }
        }

        // Candidates with no bound channels are dropped, so a page can hold fewer entries than the
        // limit.
        val broadcasts = selected.mapNotNull { candidate ->
            channelsPerGroup.getValue(candidate.id).values.toList().takeIf { it.isNotEmpty() }?.let { channels ->
                FootballBroadcast(
                    candidate.id,
                    candidate.title,
                    descriptions[candidate.rowId],
                    candidate.startMs,
                    candidate.endMs,
                    channels,
                    candidate.replay,
                )
            }
        }
        // There are more pages when the slice ended before the sorted list did; truncation from
        // either scan is merged.
        return FootballPage(broadcasts, end < ordered.size, truncated || channelsTruncated)
    }

    /**
     * Scans programmes overlapping [dayStartMs, dayEndMs) on bound channels, in rowid batches of
     * 256. It returns true when FOOTBALL_MAX_ROWS rows have been consumed, and false once a batch
     * comes back short.
     */
    private fun scanFootballDay(
        dayStartMs: Long,
        dayEndMs: Long,
        descriptions: Boolean,
        consume: (Cursor) -> Unit,
    ): Boolean {
        var after = 0L
        var scanned = 0
        do {
            var rows = 0
            database.rawQuery(
                "SELECT p.rowid, p.channel_id, p.title, ${if (descriptions) "p.description" else "NULL"}, " +
                    "p.start_ms, p.end_ms FROM epg_programmes p " +
                    "WHERE p.rowid > ? AND p.start_ms < ? AND p.end_ms > ? " +
                    "AND EXISTS(SELECT 1 FROM epg_bindings b WHERE b.channel_id = p.channel_id) " +
                    "ORDER BY p.rowid LIMIT 256",
                arrayOf(after.toString(), dayEndMs.toString(), dayStartMs.toString()),
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    // Returning here leaves the whole function, and use still closes the cursor.
                    if (scanned >= FOOTBALL_MAX_ROWS) return true
                    after = cursor.getLong(0)
                    rows++
                    scanned++
                    consume(cursor)
                }
            }
        } while (rows >= 256)
        return false
    }

    /**
     * Trims the value and accepts it only when it is 1 to 240 characters with no control
     * characters; anything else gives null.
     */
    private fun channelId(value: String?): String? = value?.trim()
        ?.takeIf { it.isNotEmpty() && it.length <= 240 && it.none(Char::isISOControl) }

    /**
     * Unlike bounded(), this keeps newlines and tabs and drops only empty results.
     */
    private fun guideText(value: String?, limit: Int): String? = value
        ?.filter { !it.isISOControl() || it == '\n' || it == '\t' }
        ?.trim()
        ?.take(limit)
        ?.takeIf(String::isNotEmpty)

    private fun epgBindingCount(): Int = database.rawQuery(
        "SELECT COUNT(*) FROM epg_bindings",
        emptyArray(),
    ).use { cursor -> cursor.moveToFirst(); cursor.getInt(0) }

    private fun epgProgrammeCount(nowMs: Long): Int = database.rawQuery(
        "SELECT COUNT(*) FROM epg_programmes WHERE end_ms > ? AND start_ms < ?",
        arrayOf(nowMs.toString(), (nowMs + EPG_WINDOW_MS).toString()),
    ).use { cursor -> cursor.moveToFirst(); cursor.getInt(0) }

    /**
     * Removes bindings whose item no longer exists as a TV row.
     */
    private fun pruneEpgBindings() {
        database.execSQL(
            "DELETE FROM epg_bindings WHERE item_id NOT IN (SELECT id FROM catalog_items WHERE kind = 'TV')",
        )
    }

    /**
     * Binds each TV item with an epg_id of 1 to 240 characters to that id; existing bindings for
     * the same item are replaced.
     */
    private fun seedEpgBindings() {
        database.execSQL(
            "INSERT OR REPLACE INTO epg_bindings(item_id, channel_id) " +
                "SELECT id, epg_id FROM catalog_items WHERE kind = 'TV' AND epg_id IS NOT NULL " +
                "AND LENGTH(epg_id) BETWEEN 1 AND 240",
        )
    }

    /**
     * A demo catalogue clears all guide data. Otherwise bindings are pruned and programmes on
     * channels with no binding are deleted. In both cases a new revision is written.
     */
    private fun reconcileEpg(demo: Boolean) {
        if (demo) {
            database.execSQL("DELETE FROM epg_bindings")
            database.execSQL("DELETE FROM epg_programmes")
        } else {
            pruneEpgBindings()
            database.execSQL(
                "DELETE FROM epg_programmes WHERE channel_id NOT IN (SELECT channel_id FROM epg_bindings)",
            )
        }
        database.execSQL("UPDATE epg_refresh SET revision = ? WHERE singleton = 1", arrayOf(UUID.randomUUID().toString()))
    }

    /**
     * Reads SQLite's user_version header field; every migration checks it to decide whether to
     * run.
     */
    private fun userVersion(database: SQLiteDatabase): Int =
        database.rawQuery("PRAGMA user_version", emptyArray()).use { cursor ->
            cursor.moveToFirst()
            cursor.getInt(0)
        }

    /**
     * Same cursor-stepping approach as the local drain in init, used to set user_version.
     */
    private fun drain(database: SQLiteDatabase, sql: String) {
        database.rawQuery(sql, emptyArray()).use { cursor ->
            while (cursor.moveToNext()) {
                // Steps through the rows so the statement runs.
            }
        }
    }

    /**
     * Runs ContentClassifier again on rows marked inferred. Each row whose kind changes gets a
     * repair record with its old and new favorite keys, plus an update of its kind and series
     * columns. EPG bindings are then adjusted for the repaired rows. Everything runs in one
     * transaction, with user_version set last.
     */
    private fun migrateClassification(database: SQLiteDatabase) {
        if (userVersion(database) >= 7) return
        database.beginTransaction()
        try {
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS catalog_classification_repairs" +
                    "(item_id TEXT PRIMARY KEY NOT NULL,kind TEXT NOT NULL," +
                    "previous_favorite_key TEXT NOT NULL,favorite_key TEXT NOT NULL)",
            )
            database.compileStatement(
                "UPDATE catalog_items SET kind=?,series_key=?,series_title=?,season=?,episode=? WHERE id=? AND inferred=1",
            ).use { update ->
                var after = 0L
                // Rows are paged by rowid in batches of 500. The update changes neither rowid nor
                // inferred, so the keyset order stays stable while rows are rewritten.
                while (true) {
                    val rows = database.rawQuery(
                        "SELECT rowid,id,title,stream_url,group_name,kind,release_year,series_key " +
                            "FROM catalog_items NOT INDEXED WHERE inferred=1 AND rowid>? ORDER BY rowid LIMIT 500",
                        arrayOf(after.toString()),
                    ).use { cursor ->
                        buildList {
                            // Only the fields the classifier and SeriesIdentity need are loaded,
                            // along with the rowid and the stored series key.
                            while (cursor.moveToNext()) add(Triple(
                                cursor.getLong(0),
                                StreamItem(
                                    id = cursor.getString(1),
                                    title = cursor.getString(2),
                                    url = cursor.getString(3),
                                    group = cursor.getString(4),
                                    kind = ContentKind.valueOf(cursor.getString(5)),
                                    year = cursor.takeIf { !it.isNull(6) }?.getString(6),
                                ),
                                cursor.takeIf { !it.isNull(7) }?.getString(7),
                            ))
                        }
                    }
                    if (rows.isEmpty()) break
                    rows.forEach { (_, item, storedSeriesKey) ->
                        val classification = ContentClassifier.classify(
                            item.title,
                            item.group,
                            item.url,
                        )
                        val repaired = classification.first
                        if (repaired == item.kind) return@forEach
                        val repairedIdentity = SeriesIdentity.from(item.copy(kind = repaired))
                        // The old favorite key is "series:" plus the stored key (or a recomputed
                        // one) for series, and the item id for anything else; the new key follows
                        // the same rule for the repaired kind.
                        val previousFavoriteKey = if (item.kind == ContentKind.SERIES) {
                            "series:" + (storedSeriesKey ?: checkNotNull(SeriesIdentity.from(item)).key)
                        } else {
                            item.id
                        }
                        val favoriteKey = repairedIdentity?.let { "series:${it.key}" } ?: item.id
                        database.execSQL(
                            "INSERT OR REPLACE INTO catalog_classification_repairs" +
                                "(item_id,kind,previous_favorite_key,favorite_key) VALUES(?,?,?,?)",
                            arrayOf(
                                item.id,
                                repaired.name,
                                previousFavoriteKey,
                                favoriteKey,
                            ),
                        )
                        update.clearBindings()
                        update.bindString(1, repaired.name)
                        repairedIdentity?.key?.let { update.bindString(2, it) } ?: update.bindNull(2)
                        repairedIdentity?.title?.let { update.bindString(3, it) } ?: update.bindNull(3)
                        repairedIdentity?.season?.let { update.bindLong(4, it.toLong()) } ?: update.bindNull(4)
                        repairedIdentity?.episode?.let { update.bindLong(5, it.toLong()) } ?: update.bindNull(5)
                        update.bindString(6, item.id)
                        update.executeUpdateDelete()
                    }
                    after = rows.last().first
                }
            }
            val repaired = database.rawQuery(
                "SELECT EXISTS(SELECT 1 FROM catalog_classification_repairs)",
                emptyArray(),
            ).use { cursor ->
                cursor.moveToFirst()
                cursor.getInt(0) != 0
            }
            // Bindings are removed from repaired items that are no longer TV. Items that are now
            // TV are bound only when a guide is configured (updated_at > 0) and the item's epg_url
            // equals one of the configured source URLs.
            if (repaired) {
                database.execSQL(
                    "DELETE FROM epg_bindings WHERE item_id IN " +
                        "(SELECT item_id FROM catalog_classification_repairs WHERE kind!='TV')",
                )
                database.execSQL(
                    "INSERT OR IGNORE INTO epg_bindings(item_id,channel_id) " +
                        "SELECT c.id,c.epg_id FROM catalog_items c " +
                        "JOIN catalog_classification_repairs r ON r.item_id=c.id " +
                        "JOIN epg_settings s ON s.singleton=1 AND s.updated_at>0 " +
                        "WHERE c.kind='TV' AND c.epg_id IS NOT NULL AND LENGTH(c.epg_id) BETWEEN 1 AND 240 " +
                        "AND c.epg_url IN (s.input_url,s.xmltv_url)",
                )
                database.execSQL(
                    "UPDATE epg_refresh SET revision=? WHERE singleton=1",
                    arrayOf(UUID.randomUUID().toString()),
                )
            }
            // user_version is set inside the same transaction as the changes, so a rollback leaves
            // the version lower and the migration runs again on the next open.
            drain(database, "PRAGMA user_version = 7")
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Creates the refresh state table and seeds its one row, taking last_success_at from any
     * existing guide settings and otherwise using 0.
     */
    private fun migrateEpgRefresh(database: SQLiteDatabase) {
        if (userVersion(database) >= 6) return
        database.beginTransaction()
        try {
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS epg_refresh(" +
                    "singleton INTEGER PRIMARY KEY CHECK(singleton = 1), " +
                    "last_attempt_at INTEGER NOT NULL, last_success_at INTEGER NOT NULL, " +
                    "last_failure_at INTEGER NOT NULL, next_retry_at INTEGER NOT NULL, " +
                    "failures INTEGER NOT NULL, revision TEXT NOT NULL)",
            )
            database.execSQL(
                "INSERT OR IGNORE INTO epg_refresh(" +
                    "singleton, last_attempt_at, last_success_at, last_failure_at, " +
                    "next_retry_at, failures, revision) " +
                    "VALUES(1, 0, COALESCE((SELECT updated_at FROM epg_settings WHERE singleton = 1), 0), " +
                    "0, 0, 0, ?)",
                arrayOf(UUID.randomUUID().toString()),
            )
            drain(database, "PRAGMA user_version = 6")
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Creates the guide tables; a programme's key includes its title, so two titles in the same
     * slot are kept as separate rows.
     */
    private fun migrateEpg(database: SQLiteDatabase) {
        if (userVersion(database) >= 4) return
        database.beginTransaction()
        try {
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS epg_settings(singleton INTEGER PRIMARY KEY CHECK(singleton = 1), input_url TEXT NOT NULL, xmltv_url TEXT NOT NULL, updated_at INTEGER NOT NULL)",
            )
            database.execSQL("CREATE TABLE IF NOT EXISTS epg_bindings(item_id TEXT PRIMARY KEY NOT NULL, channel_id TEXT NOT NULL)")
            database.execSQL("CREATE INDEX IF NOT EXISTS epg_binding_channel ON epg_bindings(channel_id)")
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS epg_programmes(channel_id TEXT NOT NULL, title TEXT NOT NULL, description TEXT, start_ms INTEGER NOT NULL, end_ms INTEGER NOT NULL, PRIMARY KEY(channel_id, start_ms, end_ms, title))",
            )
            database.execSQL("CREATE INDEX IF NOT EXISTS epg_programme_window ON epg_programmes(channel_id, start_ms, end_ms)")
            drain(database, "PRAGMA user_version = 4")
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Adds each detail column only if table_info shows it missing, creates watched_items and
     * local_flags, backfills series columns for SERIES rows with SeriesIdentity.fromTitle, and
     * then indexes the episode ordering.
     */
    private fun migrateDetails(database: SQLiteDatabase) {
        if (userVersion(database) >= 3) return
        database.beginTransaction()
        try {
            val columns = database.rawQuery("PRAGMA table_info(catalog_items)", emptyArray()).use { cursor ->
                buildSet { while (cursor.moveToNext()) add(cursor.getString(1)) }
            }
            linkedMapOf(
                "epg_id" to "TEXT",
                "epg_url" to "TEXT",
                "description" to "TEXT",
                "cast_text" to "TEXT",
                "release_year" to "TEXT",
                "genre" to "TEXT",
                "series_key" to "TEXT",
                "series_title" to "TEXT",
                "season" to "INTEGER",
                "episode" to "INTEGER",
            ).forEach { (column, type) ->
                if (column !in columns) database.execSQL("ALTER TABLE catalog_items ADD COLUMN $column $type")
            }
            database.execSQL("CREATE TABLE IF NOT EXISTS watched_items(profile_id TEXT NOT NULL, item_id TEXT NOT NULL, watched_at INTEGER NOT NULL, PRIMARY KEY(profile_id, item_id))")
            database.execSQL("CREATE TABLE IF NOT EXISTS local_flags(name TEXT PRIMARY KEY NOT NULL)")
            database.compileStatement(
                "UPDATE catalog_items SET series_key = ?, series_title = ?, season = ?, episode = ? WHERE id = ?",
            ).use { update ->
                var lastRowId = 0L
                while (true) {
                    val rows = database.rawQuery(
                        "SELECT rowid, id, title FROM catalog_items NOT INDEXED " +
                            "WHERE kind = 'SERIES' AND rowid > ? ORDER BY rowid LIMIT 500",
                        arrayOf(lastRowId.toString()),
                    ).use { cursor ->
                        buildList {
                            while (cursor.moveToNext()) add(Triple(cursor.getLong(0), cursor.getString(1), cursor.getString(2)))
                        }
                    }
                    if (rows.isEmpty()) break
                    rows.forEach { (_, id, title) ->
                        val identity = SeriesIdentity.fromTitle(id, title)
                        update.clearBindings()
                        update.bindString(1, identity.key)
                        update.bindString(2, identity.title)
                        identity.season?.let { update.bindLong(3, it.toLong()) } ?: update.bindNull(3)
                        identity.episode?.let { update.bindLong(4, it.toLong()) } ?: update.bindNull(4)
                        update.bindString(5, id)
                        update.executeUpdateDelete()
                    }
                    lastRowId = rows.last().first
                }
            }
            database.execSQL(
                "CREATE INDEX IF NOT EXISTS catalog_series_episode ON catalog_items(kind, series_key, season, episode, sequence)",
            )
            drain(database, "PRAGMA user_version = 3")
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Recomputes series_key for SERIES rows with SeriesIdentity.from, which also receives url,
     * group and year; the WHERE clause writes only rows whose key actually differs.
     */
    private fun migrateSeriesContext(database: SQLiteDatabase) {
        if (userVersion(database) >= 5) return
        database.beginTransaction()
        try {
            database.compileStatement(
                "UPDATE catalog_items SET series_key = ? WHERE id = ? AND (series_key IS NULL OR series_key != ?)",
            ).use { update ->
                var after = 0L
                while (true) {
                    val rows = database.rawQuery(
                        "SELECT rowid, id, title, stream_url, group_name, release_year FROM catalog_items NOT INDEXED " +
                            "WHERE kind = 'SERIES' AND rowid > ? ORDER BY rowid LIMIT 500",
                        arrayOf(after.toString()),
                    ).use { cursor ->
                        buildList {
                            while (cursor.moveToNext()) add(
                                cursor.getLong(0) to StreamItem(
                                    id = cursor.getString(1),
                                    title = cursor.getString(2),
                                    url = cursor.getString(3),
                                    group = cursor.getString(4),
                                    kind = ContentKind.SERIES,
                                    year = cursor.takeIf { !it.isNull(5) }?.getString(5),
                                ),
                            )
                        }
                    }
                    if (rows.isEmpty()) break
                    rows.forEach { (_, item) ->
                        update.clearBindings()
                        // checkNotNull throws if SeriesIdentity.from gives null for a SERIES item,
                        // which rolls back this migration.
                        val key = checkNotNull(SeriesIdentity.from(item)).key
                        update.bindString(1, key)
                        update.bindString(2, item.id)
                        update.bindString(3, key)
                        update.executeUpdateDelete()
                    }
                    after = rows.last().first
                }
            }
            drain(database, "PRAGMA user_version = 5")
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Removes control characters, trims, truncates to limit and turns a blank result into null;
     * used for the stored item details.
     */
    private fun bounded(value: String?, limit: Int): String? = value
        ?.filter { !it.isISOControl() }
        ?.trim()
        ?.take(limit)
        ?.takeIf(String::isNotBlank)

    /**
     * ANDs the optional clauses, appending arguments in the same order as their placeholders. For
     * kind MOVIE and term "50%", the result is "WHERE c.kind = ? AND (...)" with arguments MOVIE,
     * "%50\%%" and "%50\%%".
     */
    private fun filter(kind: ContentKind?, group: String?, term: String, hasIds: Boolean): Filter {
        val where = ArrayList<String>()
        val args = ArrayList<String>()
        if (kind != null) {
            where += "c.kind = ?"
            args += kind.name
        }
        if (group != null) {
            where += "c.group_name = ?"
            args += group
        }
        // The term is trimmed, lowercased and escaped, and then matched anywhere in the lowercased
        // title or group.
        if (term.isNotBlank()) {
            val escaped = term.trim().lowercase(Locale.ROOT)
                .replace("\\", "\\\\")
                .replace("%", "\\%")
                .replace("_", "\\_")
            where += "(c.search_title LIKE ? ESCAPE '\\' OR c.search_group LIKE ? ESCAPE '\\')"
            args += "%$escaped%"
            args += "%$escaped%"
        }
        // The staged ids match an item directly or, for series rows, through "series:<key>", so a
        // series favorite covers all of its episodes.
        if (hasIds) {
            where += "(c.id IN (SELECT id FROM query_ids) OR " +
                "(c.kind = 'SERIES' AND ('series:' || c.series_key) IN (SELECT id FROM query_ids)))"
        }
        return Filter(if (where.isEmpty()) "" else "WHERE ${where.joinToString(" AND ")}", args)
    }

    /**
     * Stages ids in query_ids inside a transaction, runs block, and clears the table before
     * commit; if block throws, the rollback discards the staged ids as well. A null set runs block
     * directly.
     */
    private fun <T> withIds(ids: Set<String>?, block: () -> T): T {
        if (ids == null) return block()
        database.beginTransaction()
        try {
            database.execSQL("DELETE FROM query_ids")
            database.compileStatement("INSERT OR IGNORE INTO query_ids(id) VALUES(?)").use { insert ->
                ids.forEach { id ->
                    insert.bindString(1, id)
                    insert.executeInsert()
                }
            }
            return block().also {
                database.execSQL("DELETE FROM query_ids")
                database.setTransactionSuccessful()
            }
        } finally {
            database.endTransaction()
        }
    }

    /**
     * where must be empty or begin with WHERE and use the alias c.
     */
    private fun count(where: String, args: Array<String>): Int =
        database.rawQuery("SELECT COUNT(*) FROM catalog_items c $where", args).use { cursor ->
            cursor.moveToFirst()
            cursor.getInt(0)
        }

    private fun readItems(cursor: Cursor): List<StreamItem> = buildList {
        while (cursor.moveToNext()) add(readItem(cursor))
    }

    /**
     * Column indexes follow the COLUMNS order exactly, so a change there must be mirrored here and
     * in groupedSeries.
     */
    private fun readItem(cursor: Cursor): StreamItem = StreamItem(
        id = cursor.getString(0),
        title = cursor.getString(1),
        url = cursor.getString(2),
        group = cursor.getString(3),
        kind = ContentKind.valueOf(cursor.getString(4)),
        logo = cursor.nullableString(5),
        classificationInferred = cursor.getInt(6) != 0,
        epgId = cursor.nullableString(7),
        epgUrl = cursor.nullableString(8),
        description = cursor.nullableString(9),
        cast = cursor.nullableString(10),
        year = cursor.nullableString(11),
        genre = cursor.nullableString(12),
    )

    private fun Cursor.nullableString(index: Int): String? = if (isNull(index)) null else getString(index)

    /**
     * Throws IllegalStateException once close() has run.
     */
    private fun ensureOpen() {
        check(!closed) { "O catálogo está fechado." }
    }

    /**
     * Idempotent: later calls return at once. The key is wiped even if closing the database
     * throws.
     */
    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        legacyTvProofCache.clear()
        try {
            database.close()
        } finally {
            key.fill(0)
        }
    }

    /**
     * A WHERE fragment and its positional arguments, kept in matching order.
     */
    private data class Filter(val where: String, val args: List<String>)

    /**
     * Cache key for credential proofs; equality covers all four fields.
     */
    private data class LegacyTvProofKey(
        val epoch: String,
        val origin: String,
        val username: String,
        val password: String,
    ) {
        /**
         * Keeps the credentials out of the string form, for example in logs or exception messages.
         */
        override fun toString(): String = "LegacyTvProofKey(redacted)"
    }

    /**
     * One football programme group, with the row whose description represents it.
     */
    internal data class FootballCandidate(
        val id: String,
        val title: String,
        val startMs: Long,
        val endMs: Long,
        val rowId: Long,
        val favorite: Boolean,
        val replay: Boolean,
    )

    companion object {
        const val DATABASE_NAME = "catalog.v2.db"

        /**
         * Caps on football scans: rows examined per scan, distinct groups, and channels per
         * broadcast.
         */
        private const val FOOTBALL_MAX_ROWS = 100_000
        private const val FOOTBALL_MAX_GROUPS = 4_000
        private const val FOOTBALL_MAX_CHANNELS = 24
        /**
         * One day is 86,400,000 ms, so the guide window is three days, 259,200,000 ms.
         */
        private const val DAY_MS = 24L * 60L * 60L * 1_000L
        private const val EPG_WINDOW_MS = 3L * DAY_MS
        /**
         * The shared 13-column item projection that readItem decodes by index.
         */
        private const val COLUMNS =
            "c.id, c.title, c.stream_url, c.group_name, c.kind, c.logo, c.inferred, " +
                "c.epg_id, c.epg_url, c.description, c.cast_text, c.release_year, c.genre"
    }
}
