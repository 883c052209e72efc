/*
 * Keeps the on-device sync state for viewing data in an SQLCipher database: profiles, favorites,
 * watched flags and playback progress, along with the linked session, pull cursor and retry
 * timers. Local edits enter sync_outbox through enqueue. They wait as unmapped until bind links
 * their local key to a catalogue content identity, and then become pending. batch hands ready
 * pending operations out with stable wire sequences, and apply turns acknowledgements and pulled
 * changes into sync_shadow rows. projectShadow writes those rows into the viewing tables and
 * profiles, but only once no local operation for the same key is outstanding. Per-link metadata in
 * sync_meta is named through scope(), and initialize must run before any other call.
 */
package br.com.bravitro.data

import java.net.URI
import java.util.UUID
import net.zetetic.database.sqlcipher.SQLiteDatabase
import org.json.JSONObject

/**
 * Every method works on the shared db handle and reads the session again from sync_meta on each
 * call, so saveSession or clearSession takes effect on the very next call. clock supplies the
 * timestamps written into retry, failure and viewing rows.
 */
internal class ViewingSyncStore(private val db: SQLiteDatabase, private val clock: () -> Long) {
    /**
     * Creates the tables and the index in a single transaction, so a failure partway leaves none
     * of this batch committed. Every statement uses IF NOT EXISTS, so a later call on an existing
     * database keeps its data.
     */
    fun initialize() {
        db.beginTransaction()
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS sync_meta(name TEXT PRIMARY KEY NOT NULL, value TEXT NOT NULL)")
            db.execSQL("CREATE TABLE IF NOT EXISTS sync_profiles(profile_id TEXT PRIMARY KEY NOT NULL, value TEXT NOT NULL, sort_order INTEGER NOT NULL)")
            db.execSQL("CREATE TABLE IF NOT EXISTS sync_profile_owners(profile_id TEXT PRIMARY KEY NOT NULL, account_id TEXT NOT NULL)")
            db.execSQL("CREATE TABLE IF NOT EXISTS sync_bindings(account_id TEXT NOT NULL, local_key TEXT NOT NULL, content TEXT NOT NULL, epoch TEXT NOT NULL, PRIMARY KEY(account_id,local_key))")
            // revision is the last server revision stored for the key, and projected_revision is
            // the revision already written into the local viewing tables. Any row whose revision
            // is greater than projected_revision is still waiting to be projected.
            db.execSQL("CREATE TABLE IF NOT EXISTS sync_shadow(account_id TEXT NOT NULL, entity TEXT NOT NULL, entity_key TEXT NOT NULL, revision INTEGER NOT NULL, value TEXT NOT NULL, content TEXT, updated_at INTEGER NOT NULL DEFAULT 0, projected_revision INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(account_id,entity,entity_key))")
            // sequence is a local counter assigned by enqueue. wire_sequence stays NULL until
            // batch first hands the operation out, and both columns are unique. status takes the
            // values unmapped, pending, conflict, acked, discarded and archived. depends_on blocks
            // sending until the named operation is acked, and causal_parent links to the previous
            // live operation for the same key.
            db.execSQL("CREATE TABLE IF NOT EXISTS sync_outbox(op_id TEXT PRIMARY KEY NOT NULL, account_id TEXT NOT NULL, device_id TEXT NOT NULL, sequence INTEGER NOT NULL UNIQUE, wire_sequence INTEGER UNIQUE, entity TEXT NOT NULL, entity_key TEXT NOT NULL, profile_id TEXT NOT NULL, local_key TEXT NOT NULL, base_revision INTEGER NOT NULL, value TEXT NOT NULL, status TEXT NOT NULL, attempted INTEGER NOT NULL DEFAULT 0, depends_on TEXT, causal_parent TEXT, session_id TEXT, action TEXT)")
            db.execSQL("CREATE INDEX IF NOT EXISTS sync_outbox_ready ON sync_outbox(account_id,device_id,status,sequence)")
            db.execSQL("CREATE INDEX IF NOT EXISTS sync_outbox_entity ON sync_outbox(account_id,device_id,entity,entity_key,sequence)")
            db.execSQL("CREATE TABLE IF NOT EXISTS sync_playback(profile_id TEXT NOT NULL,item_id TEXT NOT NULL,session_id TEXT NOT NULL,generation INTEGER NOT NULL,begin_op TEXT,PRIMARY KEY(profile_id,item_id))")
            // The installation id is generated only on the first run and kept afterwards, because
            // later calls find it already stored.
            if (meta("installation_id") == null) putMeta("installation_id", UUID.randomUUID().toString())
            // The pragma only runs once the cursor is stepped.
            db.rawQuery("PRAGMA user_version = 2", emptyArray()).use { while (it.moveToNext()) Unit }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Runs once per database, guarded by the profiles_seeded flag. Each profile's sort_order is
     * its index in the list, and a profile without a snapshot gets a default ProfileSnapshot().
     * INSERT OR IGNORE leaves existing rows untouched. Seeding neither enqueues operations nor
     * checks the active-profile limit.
     */
    fun seedProfiles(profiles: List<Profile>, snapshots: Map<String, ProfileSnapshot>, active: String?) {
        if (meta("profiles_seeded") == "1") return
        profiles.forEachIndexed { order, profile ->
            val snapshot = snapshots[profile.id] ?: ProfileSnapshot()
            db.execSQL("INSERT OR IGNORE INTO sync_profiles(profile_id,value,sort_order) VALUES(?,?,?)", arrayOf(profile.id, SyncProfileCodec.value(profile, snapshot.preferences, snapshot.subtitles).toString(), order))
        }
        // A stored active profile wins over the argument, so the caller's choice only fills an
        // empty slot.
        if (meta("active_profile") == null && active != null) putMeta("active_profile", active)
        putMeta("profiles_seeded", "1")
    }

    /**
     * Ties in sort_order are broken by profile_id. Deleted profiles are left out by default, so
     * every size check against 8 below counts active profiles only.
     */
    fun profiles(includeDeleted: Boolean = false): List<Profile> =
        db.rawQuery("SELECT value FROM sync_profiles ORDER BY sort_order,profile_id", emptyArray()).use {
            buildList { while (it.moveToNext()) SyncProfileCodec.profile(JSONObject(it.getString(0))).takeIf { p -> includeDeleted || !p.deleted }?.let(::add) }
        }

    /**
     * Returns false for an unknown id, so callers that also need the profile to exist check
     * profileValue separately.
     */
    fun isDeleted(id: String) = profileValue(id)?.let(SyncProfileCodec::profile)?.deleted == true

    /**
     * Returns the stored profile when it still exists and is not deleted. Otherwise it falls back
     * to the first active profile in sort order and persists that choice. When no active profile
     * remains, it deletes the stored key and returns null.
     */
    fun activeProfile(): String? {
        meta("active_profile")?.takeIf { id -> profileValue(id) != null && !isDeleted(id) }?.let { return it }
        return profiles().firstOrNull()?.id?.also { putMeta("active_profile", it) } ?: null.also { deleteMeta("active_profile") }
    }

    fun selectProfile(id: String) { require(profileValue(id) != null && !isDeleted(id)); putMeta("active_profile", id) }

    fun profileValue(id: String): JSONObject? = db.rawQuery("SELECT value FROM sync_profiles WHERE profile_id=?", arrayOf(id)).use { c -> if (c.moveToFirst()) JSONObject(c.getString(0)) else null }

    /**
     * The owner row is written before saveProfileValue runs, because enqueue drops any operation
     * whose profile has no owner for the linked account. While the link is unconfirmed, no owner
     * is recorded here and the profile is enqueued later by confirmProfiles.
     */
    fun createProfile(profile: Profile) {
        require(profiles().size < 8) { "Esta versão permite até 8 perfis ativos." }
        require(profileValue(profile.id) == null)
        if (confirmed()) session()?.let { db.execSQL("INSERT OR REPLACE INTO sync_profile_owners(profile_id,account_id) VALUES(?,?)", arrayOf(profile.id, it.accountId)) }
        saveProfileValue(SyncProfileCodec.value(profile, ViewerPreferences(), SubtitlePrefs()), local = true)
        selectProfile(profile.id)
    }

    /**
     * Keeps the avatar the profile already has.
     */
    fun updateProfile(id: String, name: String, color: Int) = updateProfile(
        id, name, color,
        SyncProfileCodec.profile(requireNotNull(profileValue(id))).avatarId
    )

    fun updateProfile(id: String, name: String, color: Int, avatarId: String?): Profile {
        val value = requireNotNull(profileValue(id))
        require(!isDeleted(id)) { "Restaure o perfil antes de editar." }
        val profile = SyncProfileCodec.profile(value).withDetails(name, color)
            .copy(avatarId = ProfileAvatars.requireValid(avatarId))
        saveProfileValue(SyncProfileCodec.value(profile, SyncProfileCodec.preferences(value), SyncProfileCodec.subtitles(value)), local = true)
        return profile
    }

    fun updateAvatar(id: String, avatarId: String?): Profile {
        val value = requireNotNull(profileValue(id))
        val profile = SyncProfileCodec.profile(value)
        require(!profile.deleted) { "Restaure o perfil antes de editar." }
        val updated = profile.copy(avatarId = ProfileAvatars.requireValid(avatarId))
        saveProfileValue(SyncProfileCodec.value(updated, SyncProfileCodec.preferences(value), SyncProfileCodec.subtitles(value)), local = true)
        return updated
    }

    /**
     * Returns the unchanged profile when it is already in the requested state. Restoring a profile
     * counts toward the limit of 8 active profiles; deleting one never does. The side effects of
     * the change are handled in saveProfileValue.
     */
    fun setDeleted(id: String, deleted: Boolean): Profile {
        val value = requireNotNull(profileValue(id))
        val old = SyncProfileCodec.profile(value)
        if (old.deleted == deleted) return old
        require(deleted || profiles().size < 8) { "Há 8 perfis ativos. Exclua um perfil antes de restaurar outro." }
        val updated = old.copy(deleted = deleted)
        saveProfileValue(SyncProfileCodec.value(updated, SyncProfileCodec.preferences(value), SyncProfileCodec.subtitles(value)), local = true)
        return updated
    }

    fun preferences(id: String) = requireNotNull(profileValue(id)?.let(SyncProfileCodec::preferences))
    fun subtitlePrefs(id: String) = requireNotNull(profileValue(id)?.let(SyncProfileCodec::subtitles))

    /**
     * The deleted check runs first, but isDeleted returns false for an unknown id, so a missing
     * profile is caught by the requireNotNull on the next line.
     */
    fun updatePreferences(id: String, preferences: ViewerPreferences): ViewerPreferences {
        require(!isDeleted(id)) { "Restaure o perfil antes de editar." }
        val value = requireNotNull(profileValue(id))
        val normalized = preferences.normalized()
        saveProfileValue(SyncProfileCodec.value(SyncProfileCodec.profile(value), normalized, SyncProfileCodec.subtitles(value)), local = true)
        return normalized
    }

    fun updateSubtitles(id: String, subtitles: SubtitlePrefs) {
        require(!isDeleted(id)) { "Restaure o perfil antes de editar." }
        val value = requireNotNull(profileValue(id))
        saveProfileValue(SyncProfileCodec.value(SyncProfileCodec.profile(value), SyncProfileCodec.preferences(value), subtitles), local = true)
    }

    /**
     * This is the single write path for profile values. Local edits pass local=true and are
     * enqueued; remote values projected from sync_shadow pass local=false. It returns false only
     * when a remote value would activate a ninth profile, so project leaves the shadow row
     * unprojected and it can be tried again later.
     */
    private fun saveProfileValue(value: JSONObject, local: Boolean): Boolean {
        val id = value.getString("profile_id")
        val old = profileValue(id)
        val normalized = SyncProfileCodec.normalized(value, old)
        val profile = SyncProfileCodec.profile(normalized)
        // This guard applies only when a profile becomes active, either as a new row or as a
        // restore from deleted, while 8 are already active. A local edit throws
        // IllegalStateException through check, whereas a remote value is refused quietly.
        if (!profile.deleted && (old == null || SyncProfileCodec.profile(old).deleted) && profiles().size >= 8) {
            check(!local) { "Esta versão permite até 8 perfis ativos." }
            return false
        }
        // Comparing the serialized JSON means a value that does not change anything causes no
        // write, no projection_version bump and no outbox operation.
        if (old?.toString() == normalized.toString()) return true
        // A new profile is appended with sort_order MAX+1, or 0 when the table is empty. On
        // conflict only value is replaced, so an existing profile keeps its position.
        db.execSQL("INSERT INTO sync_profiles(profile_id,value,sort_order) VALUES(?,?,COALESCE((SELECT MAX(sort_order)+1 FROM sync_profiles),0)) ON CONFLICT(profile_id) DO UPDATE SET value=excluded.value", arrayOf(id, normalized.toString()))
        visible()
        // When a profile is deleted, its progress generations are bumped and checkpoint_sequence
        // is reset, its playback sessions are dropped, and its unsent usage operations are
        // archived. Profile operations are left alone so that the deletion itself can still sync.
        // activeProfile then moves the selection away from the deleted profile if needed.
        if (profile.deleted) {
            db.execSQL("UPDATE viewing_progress SET generation=generation+1,checkpoint_sequence=-1 WHERE profile_id=?", arrayOf(id))
            db.execSQL("DELETE FROM sync_playback WHERE profile_id=?", arrayOf(id))
            db.execSQL("UPDATE sync_outbox SET status='archived' WHERE profile_id=? AND entity!='profile' AND status IN ('pending','unmapped','conflict')", arrayOf(id))
            activeProfile()
        }
        // Restoring a profile replays the server usage that was skipped while it was deleted,
        // because project refuses deleted profiles.
        if (!profile.deleted && old != null && SyncProfileCodec.profile(old).deleted) restoreUnprojectedUsage(id)
        if (local) enqueue("profile", id, id, normalized)
        return true
    }

    /**
     * Pages through shadow rows 200 at a time, using rowid as the key. lastSequence holds the last
     * rowid seen, so each query starts after the previous page and the loop ends on the first
     * empty page. The LIKE pattern selects entity keys that begin with the profile id followed by
     * a colon. Rows with live local operations are still skipped inside projectShadow.
     */
    private fun restoreUnprojectedUsage(profile: String) {
        val account = session()?.accountId ?: return
        namespace() ?: return
        var lastSequence = 0L
        while (true) {
            val rows = db.rawQuery("SELECT rowid,entity,entity_key FROM sync_shadow WHERE account_id=? AND entity!='profile' AND entity_key LIKE ? AND revision>projected_revision AND rowid>? ORDER BY rowid LIMIT 200", arrayOf(account, "$profile:%", lastSequence.toString())).use { cursor -> buildList { while (cursor.moveToNext()) add(Triple(cursor.getLong(0), cursor.getString(1), cursor.getString(2))) } }
            if (rows.isEmpty()) return
            rows.forEach { projectShadow(it.second, it.third) }
            lastSequence = rows.last().first
        }
    }

    /**
     * The default name is used until renameInstallation stores one.
     */
    fun installation() = SyncInstallation(requireNotNull(meta("installation_id")), meta("installation_name") ?: "Minha TV")
    fun renameInstallation(name: String) {
        // Control characters are removed, the result is trimmed, and it is cut to 64 characters
        // before the blank check. For example, "  Sala\n " becomes "Sala", while a name made only
        // of spaces and newlines is rejected.
        val clean = name.filterNot(Char::isISOControl).trim().take(64)
        require(clean.isNotBlank()) { "Informe um nome para esta TV." }
        putMeta("installation_name", clean)
    }

    /**
     * The session is stored as one JSON object in sync_meta. optionalString maps a missing value,
     * a JSON null or an empty string to null.
     */
    fun session(): SyncSession? = meta("session")?.let { JSONObject(it).run { SyncSession(getString("base_url"), getString("account_id"), getString("device_id"), getString("access_token"), optionalString(this, "refresh_token"), getLong("expires_at"), optionalString(this, "refresh_request_id")) } }

    /**
     * The base URL must use https, or plain http to a loopback host, and must carry no user info,
     * query or fragment. UUID.fromString throws on a malformed account, device or refresh request
     * id. Tokens are limited to 8192 characters.
     */
    fun saveSession(session: SyncSession) {
        val uri = URI(session.baseUrl)
        require(uri.scheme == "https" || (uri.scheme == "http" && uri.host in setOf("127.0.0.1", "localhost", "::1")))
        require(uri.host != null && uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null)
        UUID.fromString(session.accountId); UUID.fromString(session.deviceId)
        require(session.accessToken.isNotBlank() && session.accessToken.length <= 8192 && session.expiresAt > 0)
        require(session.refreshToken == null || session.refreshToken.length <= 8192)
        session.refreshRequestId?.let(UUID::fromString)
        val previous = session()
        // previous.baseUrl was stored already trimmed, so the comparison also trims the new URL.
        // This way a trailing slash alone does not count as a new link.
        val replaced = previous == null || previous.accountId != session.accountId || previous.deviceId != session.deviceId || previous.baseUrl != session.baseUrl.trimEnd('/')
        // The session is written before the reset below, so that scope() already resolves to the
        // new account and device when the scoped keys are deleted.
        putMeta("session", JSONObject().put("base_url", session.baseUrl.trimEnd('/')).put("account_id", session.accountId).put("device_id", session.deviceId).put("access_token", session.accessToken).put("expires_at", session.expiresAt).apply { session.refreshToken?.let { put("refresh_token", it) }; session.refreshRequestId?.let { put("refresh_request_id", it) } }.toString())
        if (replaced) {
            // A different account, device or server starts clean. Its confirmation, namespace,
            // cursor and retry state are removed, its shadow and bindings are deleted, and any
            // unsent operations for the account are archived. This forces confirmProfiles and a
            // full pull again.
            listOf("profiles_confirmed", "namespace", "namespace_epoch", "cursor", "pull_pending", "last_success", "last_attempt", "last_failure", "failure", "failures", "next_retry").forEach { deleteMeta(scope(it)) }
            db.execSQL("DELETE FROM sync_shadow WHERE account_id=?", arrayOf(session.accountId))
            db.execSQL("DELETE FROM sync_bindings WHERE account_id=?", arrayOf(session.accountId))
            db.execSQL("UPDATE sync_outbox SET status='archived' WHERE account_id=? AND status IN ('pending','unmapped','conflict')", arrayOf(session.accountId))
        } else if (previous!!.accessToken != session.accessToken || previous.expiresAt < session.expiresAt) {
            putMeta(scope("failure"), ""); putMeta(scope("next_retry"), "0")
        }
    }

    /**
     * Only the session itself is removed. Scoped metadata, the shadow and the outbox stay, and
     * scope() afterwards produces names ending in ":unlinked".
     */
    fun clearSession() { deleteMeta("session"); syncing = false }
    fun confirmed() = meta(scope("profiles_confirmed")) == "1"
    /**
     * A namespace counts only while the epoch it was confirmed under still equals the current
     * catalogue_epoch. After a catalogue change, bindings and projection stop until
     * confirmNamespace runs again.
     */
    fun namespace() = meta(scope("namespace"))?.takeIf { meta(scope("namespace_epoch")) == meta("catalogue_epoch") }
    /**
     * A null epoch is stored as an empty string. Any change drops the namespace of the current
     * link. The bindings are not deleted, but the queries that filter on epoch no longer match
     * them.
     */
    fun observeCatalogueEpoch(epoch: String?) {
        val normalized = epoch.orEmpty()
        if (meta("catalogue_epoch") == normalized) return
        putMeta("catalogue_epoch", normalized)
        if (session() != null) {
            deleteMeta(scope("namespace"))
            deleteMeta(scope("namespace_epoch"))
        }
    }

    /**
     * Parsing and reprinting the id through UUID stores it in canonical lowercase form, so it
     * compares equal to content.catalogueId later. Invalid ids throw.
     */
    fun confirmNamespace(id: String) {
        require(session() != null && confirmed()) { "Confirme primeiro os perfis desta TV." }
        putMeta(scope("namespace"), UUID.fromString(id).toString())
        putMeta(scope("namespace_epoch"), meta("catalogue_epoch").orEmpty())
    }

    /**
     * The confirmed flag is set before the loop because enqueue refuses every operation while the
     * link is unconfirmed. Each active profile gets an owner row and one profile operation, and
     * bootstrapUsage then queues the existing viewing data. A second call returns at once.
     */
    fun confirmProfiles() {
        val account = requireNotNull(session()?.accountId)
        if (confirmed()) return
        putMeta(scope("profiles_confirmed"), "1")
        profiles().forEach {
            db.execSQL("INSERT OR REPLACE INTO sync_profile_owners(profile_id,account_id) VALUES(?,?)", arrayOf(it.id, account))
            enqueue("profile", it.id, it.id, requireNotNull(profileValue(it.id)))
        }
        bootstrapUsage()
    }

    /**
     * Pages unmapped outbox rows by rowid for the caller to resolve. The limit is clamped to
     * 1..200, so 0 asks for one row and 500 asks for 200. The same local key can appear in several
     * rows.
     */
    fun bindingCandidates(after: Long, limit: Int): List<Pair<Long, String>> = db.rawQuery("SELECT rowid,local_key FROM sync_outbox WHERE account_id=? AND device_id=? AND status='unmapped' AND rowid>? ORDER BY rowid LIMIT ?", arrayOf(session()?.accountId.orEmpty(), session()?.deviceId.orEmpty(), after.toString(), limit.coerceIn(1, 200).toString())).use { c -> buildList { while (c.moveToNext()) add(c.getLong(0) to c.getString(1)) } }

    /**
     * Lists shadow rows with content that has no binding in the current epoch. For a favorite
     * whose content is SERIES, only a binding to a "series:" key counts, so a SERIES favorite
     * bound to an episode key is still returned.
     */
    fun remoteBindingCandidates(after: Long, limit: Int): List<Pair<Long, SyncContentIdentity>> {
        val account = session()?.accountId ?: return emptyList()
        val epoch = meta("catalogue_epoch")
        return db.rawQuery("SELECT s.rowid,s.content FROM sync_shadow s WHERE s.account_id=? AND s.rowid>? AND s.content IS NOT NULL AND NOT EXISTS(SELECT 1 FROM sync_bindings b WHERE b.account_id=s.account_id AND b.content=s.content AND b.epoch=? AND (s.entity!='favorite' OR s.content NOT LIKE '%\"kind\":\"SERIES\"%' OR b.local_key LIKE 'series:%')) ORDER BY s.rowid LIMIT ?", arrayOf(account, after.toString(), epoch.orEmpty(), limit.coerceIn(1, 200).toString())).use { cursor -> buildList {
            while (cursor.moveToNext()) add(cursor.getLong(0) to SyncContentIdentity.fromJson(JSONObject(cursor.getString(1))))
        } }
    }

    // Returns the pinned series anchor, adopting this key's existing series binding
    // in the given namespace when nothing is pinned yet.
    fun seriesAnchor(localKey: String, namespaceId: String): SyncContentIdentity? {
        val account = session()?.accountId ?: return null
        if (!localKey.startsWith("series:")) return null
        // Pins are kept in sync_meta, one per account, namespace and series key.
        val key = "series_anchor:$account:$namespaceId:$localKey"
        meta(key)?.let { return SyncContentIdentity.fromJson(JSONObject(it)) }
        val local = db.rawQuery("SELECT content FROM sync_bindings WHERE account_id=? AND local_key=?", arrayOf(account, localKey)).use { c ->
            if (c.moveToFirst()) SyncContentIdentity.fromJson(JSONObject(c.getString(0))) else null
        }
        // Only an existing SERIES binding in the same catalogue is adopted and pinned. The lookup
        // ignores epoch, and any other case returns null without pinning.
        if (local?.kind != ContentKind.SERIES || local.catalogueId != namespaceId) return null
        putMeta(key, local.canonicalJson())
        return local
    }

    fun remoteSeriesAnchors(localKey: String): List<SyncContentIdentity> {
        val account = session()?.accountId ?: return emptyList()
        val namespaceId = namespace() ?: return emptyList()
        if (!localKey.startsWith("series:")) return emptyList()
        // The LIKE prefix matches content JSON that begins with this catalogue id followed by the
        // SERIES kind. It therefore depends on the field order produced by canonicalJson.
        val seriesPrefix = "{\"catalogue_id\":\"$namespaceId\",\"kind\":\"SERIES\",%"
        // Finds SERIES favorites in the shadow whose content is bound, in the current epoch, to
        // keys recorded by bind as members of localKey. LIMIT 2 is enough because the caller only
        // needs to tell zero, one or several apart.
        return db.rawQuery("SELECT DISTINCT s.content FROM sync_shadow s JOIN sync_bindings b ON b.account_id=s.account_id AND b.content=s.content JOIN sync_meta m ON m.name=('series_member:' || b.account_id || ':' || b.epoch || ':' || b.local_key) WHERE s.account_id=? AND s.entity='favorite' AND b.epoch=? AND m.value=? AND s.content LIKE ? LIMIT 2", arrayOf(account, meta("catalogue_epoch").orEmpty(), localKey, seriesPrefix)).use { cursor ->
            buildList { while (cursor.moveToNext()) add(SyncContentIdentity.fromJson(JSONObject(cursor.getString(0)))) }
        }
    }

    /**
     * Returns true when content already is the pinned anchor, or when it can be pinned because
     * remote evidence agrees. For example, no pin and one remote anchor equal to content means it
     * pins and returns true; two distinct remote anchors, or a single different one, return false.
     */
    private fun pinSeriesAnchor(localKey: String, content: SyncContentIdentity): Boolean {
        val account = session()?.accountId ?: return false
        if (content.kind != ContentKind.SERIES) return false
        seriesAnchor(localKey, content.catalogueId)?.let { return it == content }
        val remoteAnchors = remoteSeriesAnchors(localKey)
        if (remoteAnchors.size > 1 || (remoteAnchors.singleOrNull()?.let { it != content } == true)) return false
        putMeta("series_anchor:$account:${content.catalogueId}:$localKey", content.canonicalJson())
        return true
    }

    /**
     * The binding is ignored unless a session exists, content belongs to the confirmed namespace
     * and epoch is the current one. Series keys must also pin their anchor, so one series key
     * cannot be bound to two different series.
     */
    fun bind(localKey: String, content: SyncContentIdentity, epoch: String, seriesLocalKey: String? = null) {
        val session = session() ?: return
        if (namespace() != content.catalogueId || epoch != meta("catalogue_epoch")) return
        if (localKey.startsWith("series:") && !pinSeriesAnchor(localKey, content)) return
        // An episode of a SERIES records which series key it belongs to. remoteSeriesAnchors later
        // joins on this record.
        seriesLocalKey?.let {
            require(content.kind == ContentKind.SERIES && !localKey.startsWith("series:") && it.startsWith("series:"))
            putMeta("series_member:${session.accountId}:$epoch:$localKey", it)
        }
        // An identical binding returns early, skipping the remapping and the forced projection
        // below.
        if (db.rawQuery("SELECT 1 FROM sync_bindings WHERE account_id=? AND local_key=? AND content=? AND epoch=?", arrayOf(session.accountId, localKey, content.canonicalJson(), epoch)).use { it.moveToFirst() }) return
        // The primary key is (account_id, local_key), so this replaces any earlier binding of the
        // key, including one from an older epoch.
        db.execSQL("INSERT OR REPLACE INTO sync_bindings(account_id,local_key,content,epoch) VALUES(?,?,?,?)", arrayOf(session.accountId, localKey, content.canonicalJson(), epoch))
        // Only operations that were never sent are remapped. Once batch sets attempted=1, an
        // operation keeps the key the server already saw.
        val pending = db.rawQuery("SELECT op_id,value FROM sync_outbox WHERE account_id=? AND device_id=? AND local_key=? AND status='unmapped' AND attempted=0", arrayOf(session.accountId, session.deviceId, localKey)).use { c -> buildList { while (c.moveToNext()) add(c.getString(0) to JSONObject(c.getString(1))) } }
        pending.forEach { (id, value) ->
            if (content.kind == ContentKind.TV && operation(id)?.entity in setOf("progress", "watched")) {
                db.execSQL("UPDATE sync_outbox SET status='discarded' WHERE op_id=?", arrayOf(id))
                return@forEach
            }
            // A SERIES favorite stays unmapped on an episode key. It is mapped only through the
            // item's "series:" key.
            if (content.kind == ContentKind.SERIES && operation(id)?.entity == "favorite" && !localKey.startsWith("series:")) return@forEach
            val profile = value.getString("profile_id")
            val entityKey = content.key(profile)
            value.put("content", content.json())
            val current = operation(id)!!
            // base_revision comes from the shadow, which gives 0 when the server has sent nothing
            // for the key, and the operation becomes pending.
            db.execSQL("UPDATE sync_outbox SET entity_key=?,base_revision=?,value=?,status='pending' WHERE op_id=?", arrayOf(entityKey, shadowRevision(session.accountId, current.entity, entityKey), value.toString(), id))
        }
        // Forcing the projection writes any server state for this content, for every active
        // profile, into the newly bound keys.
        projectMatching(content)
    }

    /**
     * Bindings of itemId in every account and epoch are dropped when their stored kind differs
     * from kind, or when their JSON cannot be parsed. The matching series_member record goes with
     * them.
     */
    fun reconcileClassification(itemId: String, kind: ContentKind) {
        db.rawQuery("SELECT account_id,content,epoch FROM sync_bindings WHERE local_key=?", arrayOf(itemId)).use { cursor ->
            buildList { while (cursor.moveToNext()) add(Triple(cursor.getString(0), cursor.getString(1), cursor.getString(2))) }
        }.forEach { (account, content, epoch) ->
            val mismatched = runCatching { SyncContentIdentity.fromJson(JSONObject(content)).kind != kind }.getOrDefault(true)
            if (mismatched) {
                db.execSQL("DELETE FROM sync_bindings WHERE account_id=? AND local_key=? AND content=?", arrayOf(account, itemId, content))
                db.execSQL("DELETE FROM sync_meta WHERE name=?", arrayOf("series_member:$account:$epoch:$itemId"))
            }
        }
        // Live operations are handled next. Progress or watched on TV content is discarded.
        // Operations whose embedded content has another kind, or whose value cannot be parsed, are
        // archived. Unmapped operations without embedded content are left as they are.
        db.rawQuery("SELECT op_id,entity,value FROM sync_outbox WHERE local_key=? AND entity IN ('favorite','watched','progress') AND status IN ('pending','unmapped','conflict')", arrayOf(itemId)).use { cursor ->
            buildList { while (cursor.moveToNext()) add(Triple(cursor.getString(0), cursor.getString(1), cursor.getString(2))) }
        }.forEach { (id, entity, value) ->
            val tvConflict = kind == ContentKind.TV && entity in setOf("progress", "watched")
            val embeddedKindConflict = runCatching { val content = JSONObject(value).optJSONObject("content"); content != null && SyncContentIdentity.fromJson(content).kind != kind }.getOrDefault(true)
            when {
                tvConflict -> db.execSQL("UPDATE sync_outbox SET status='discarded' WHERE op_id=?", arrayOf(id))
                embeddedKindConflict -> db.execSQL("UPDATE sync_outbox SET status='archived' WHERE op_id=?", arrayOf(id))
            }
        }
    }

    fun favoriteChanged(profile: String, localKey: String, active: Boolean) { enqueue("favorite", profile, localKey, JSONObject().put("profile_id", profile).put("active", active)) }
    /**
     * Nothing is queued when the item is already bound to TV content.
     */
    fun watchedChanged(profile: String, item: String, active: Boolean) {
        if (binding(item)?.kind == ContentKind.TV) return
        enqueue("watched", profile, item, JSONObject().put("profile_id", profile).put("active", active).put("source", "manual"))
    }

    /**
     * Moves unsent unmapped favorite operations from old to canonical. Each value takes its active
     * flag from the canonical favorite row, and a missing row reads as inactive because scalar
     * returns 0.
     */
    fun aliasMoved(profile: String, old: String, canonical: String) {
        val active = scalar("SELECT active FROM viewing_favorites WHERE profile_id=? AND favorite_key=?", arrayOf(profile, canonical)) != 0L
        db.rawQuery("SELECT op_id,value FROM sync_outbox WHERE profile_id=? AND local_key=? AND entity='favorite' AND status='unmapped' AND attempted=0", arrayOf(profile, old)).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0) to JSONObject(cursor.getString(1))) }.forEach { (id, value) -> db.execSQL("UPDATE sync_outbox SET local_key=?,value=? WHERE op_id=?", arrayOf(canonical, value.put("active", active).toString(), id)) } }
    }

    fun localChange() = visible()

    /**
     * Each start gets a new random session id, and the begin or restart operation carries
     * checkpoint_sequence 0. The playback row is written even when enqueue returns null, in which
     * case begin_op is NULL and later checkpoints have no dependency.
     */
    fun began(profile: String, item: String, kind: ContentKind, generation: Long, position: Long, duration: Long, restart: Boolean) {
        if (kind == ContentKind.TV || isDeleted(profile)) return
        val session = UUID.randomUUID().toString()
        val opId = enqueue("progress", profile, item, progressValue(profile, session, generation, 0, position, duration, if (restart) "restart" else "begin"))
        db.execSQL("INSERT OR REPLACE INTO sync_playback(profile_id,item_id,session_id,generation,begin_op) VALUES(?,?,?,?,?)", arrayOf(profile, item, session, generation, opId))
    }

    fun checkpoint(profile: String, item: String, kind: ContentKind, generation: Long, sequence: Long, position: Long, duration: Long, completed: Boolean) {
        if (kind == ContentKind.TV || isDeleted(profile)) return
        // A playback row from another generation means the caller has moved on, so a new session
        // is started and then read back.
        val playback = playback(profile, item)?.takeIf { it.generation == generation }
            ?: run { began(profile, item, kind, generation, position, duration, false); playback(profile, item) } ?: return
        require(sequence < Long.MAX_VALUE)
        // Wire checkpoints start at 1 so that they follow the begin at 0. For example, local
        // sequence 0 is sent as 1. The require above keeps the +1 from overflowing.
        val wireSequence = sequence + 1L
        // The checkpoint depends on the begin operation. A completion then depends on this
        // checkpoint, so the server receives begin, then checkpoint, then watched.
        val opId = enqueue("progress", profile, item, progressValue(profile, playback.sessionId, generation, wireSequence, position, duration, "checkpoint"), dependency = playback.beginOp)
        if (completed) enqueue("watched", profile, item, JSONObject().put("profile_id", profile).put("active", true).put("source", "completion").put("session_id", playback.sessionId).put("generation", generation).put("checkpoint_sequence", wireSequence), dependency = opId)
    }

    /**
     * Queues all existing viewing data once a link is confirmed. It walks three tables in rowid
     * pages of 200: progress becomes a begin plus a checkpoint at the stored position, followed by
     * favorites and then watched flags.
     */
    private fun bootstrapUsage() {
        var progressCursor = 0L
        while (true) {
            val rows = db.rawQuery("SELECT rowid,profile_id,item_id,kind,position_ms,duration_ms,generation FROM viewing_progress WHERE rowid>? AND has_progress=1 AND kind!='TV' ORDER BY rowid LIMIT 200", arrayOf(progressCursor.toString())).use { c -> buildList { while (c.moveToNext()) add(listOf(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getLong(4), c.getLong(5), c.getLong(6))) } }
            if (rows.isEmpty()) break
            rows.forEach { row -> val kind = ContentKind.valueOf(row[3] as String); began(row[1] as String, row[2] as String, kind, row[6] as Long, row[4] as Long, row[5] as Long, false); checkpoint(row[1] as String, row[2] as String, kind, row[6] as Long, 0, row[4] as Long, row[5] as Long, false) }
            progressCursor = rows.last()[0] as Long
        }
        var favoriteCursor = 0L
        while (true) {
            // Favorites whose key is the item id of a legacy row with a different favorite key are
            // skipped.
            val rows = db.rawQuery("SELECT f.rowid,f.profile_id,f.favorite_key,f.active FROM viewing_favorites f WHERE f.rowid>? AND NOT EXISTS(SELECT 1 FROM viewing_legacy_favorites l WHERE l.profile_id=f.profile_id AND l.item_id=f.favorite_key AND l.favorite_key!=f.favorite_key) ORDER BY f.rowid LIMIT 200", arrayOf(favoriteCursor.toString())).use { c -> buildList { while (c.moveToNext()) add(listOf(c.getLong(0), c.getString(1), c.getString(2), c.getInt(3))) } }
            if (rows.isEmpty()) break
            rows.forEach { favoriteChanged(it[1] as String, it[2] as String, it[3] as Int != 0) }
            favoriteCursor = rows.last()[0] as Long
        }
        var watchedCursor = 0L
        while (true) {
            // Watched flags for items that have TV progress are skipped, in line with TV content
            // having no watched state.
            val rows = db.rawQuery("SELECT w.rowid,w.profile_id,w.item_id,w.active FROM viewing_watched w WHERE w.rowid>? AND NOT EXISTS(SELECT 1 FROM viewing_progress p WHERE p.profile_id=w.profile_id AND p.item_id=w.item_id AND p.kind='TV') ORDER BY w.rowid LIMIT 200", arrayOf(watchedCursor.toString())).use { c -> buildList { while (c.moveToNext()) add(listOf(c.getLong(0), c.getString(1), c.getString(2), c.getInt(3))) } }
            if (rows.isEmpty()) break
            rows.forEach { watchedChanged(it[1] as String, it[2] as String, it[3] as Int != 0) }
            watchedCursor = rows.last()[0] as Long
        }
    }

    private fun progressValue(profile: String, session: String, generation: Long, sequence: Long, position: Long, duration: Long, action: String) = JSONObject().put("profile_id", profile).put("session_id", session).put("generation", generation).put("checkpoint_sequence", sequence).put("position_ms", position).put("duration_ms", duration).put("action", action)

    private data class Playback(val sessionId: String, val generation: Long, val beginOp: String?)
    /**
     * A NULL begin_op is kept as null rather than read as a string.
     */
    private fun playback(profile: String, item: String) = db.rawQuery("SELECT session_id,generation,begin_op FROM sync_playback WHERE profile_id=? AND item_id=?", arrayOf(profile, item)).use { if (it.moveToFirst()) Playback(it.getString(0), it.getLong(1), if (it.isNull(2)) null else it.getString(2)) else null }

    /**
     * Returns the new op id, or null when nothing is recorded. That happens with no session, an
     * unconfirmed link, no owner row for the profile, a usage operation on a deleted profile, or
     * watched or progress on bound TV content.
     */
    private fun enqueue(entity: String, profile: String, localKey: String, input: JSONObject, dependency: String? = null): String? {
        val session = session() ?: return null
        if (entity != "profile" && isDeleted(profile) || !confirmed() || scalar("SELECT COUNT(*) FROM sync_profile_owners WHERE profile_id=? AND account_id=?", arrayOf(profile, session.accountId)) == 0L) return null
        val content = if (entity == "profile") null else binding(localKey)
        if (content?.kind == ContentKind.TV && entity in setOf("watched", "progress")) return null
        // Profile operations are keyed by the profile id. Usage operations use the bound content
        // key, or an empty key that marks the operation unmapped until bind fills it in.
        val key = if (entity == "profile") profile else content?.key(profile).orEmpty()
        // Copying through toString gives an independent object, so the caller's input is never
        // changed.
        val value = JSONObject(input.toString()).also { v -> content?.let { v.put("content", it.json()) } }
        // Only the newest checkpoint of a session needs to be sent. Older checkpoints that were
        // never sent are deleted, unless a live operation still depends on them, such as a
        // completion.
        if (entity == "progress" && value.optString("action") == "checkpoint") db.execSQL("DELETE FROM sync_outbox WHERE account_id=? AND device_id=? AND entity='progress' AND profile_id=? AND local_key=? AND session_id=? AND action='checkpoint' AND attempted=0 AND status IN ('pending','unmapped') AND NOT EXISTS(SELECT 1 FROM sync_outbox c WHERE c.depends_on=sync_outbox.op_id AND c.status IN ('pending','unmapped','conflict'))", arrayOf(session.accountId, session.deviceId, profile, localKey, value.getString("session_id")))
        // The newest live operation for the same entity, profile and local key becomes
        // causal_parent. apply uses it to rebase this operation's base_revision after the parent
        // is acked.
        val causal = db.rawQuery("SELECT op_id FROM sync_outbox WHERE account_id=? AND device_id=? AND entity=? AND profile_id=? AND local_key=? AND status IN ('pending','unmapped','conflict') ORDER BY sequence DESC LIMIT 1", arrayOf(session.accountId, session.deviceId, entity, profile, localKey)).use { c -> if (c.moveToFirst()) c.getString(0) else null }
        // A pending operation for this profile makes usage depend on it, so batch holds usage back
        // until the profile itself is acked.
        val profileDependency = if (entity == "profile") null else db.rawQuery("SELECT op_id FROM sync_outbox WHERE account_id=? AND device_id=? AND entity='profile' AND entity_key=? AND status='pending' ORDER BY sequence DESC LIMIT 1", arrayOf(session.accountId, session.deviceId, profile)).use { c -> if (c.moveToFirst()) c.getString(0) else null }
        // The counter lives in sync_meta. require(sequence > 0) stops a wrap to negative at
        // Long.MAX_VALUE.
        val sequence = (meta("operation_sequence")?.toLongOrNull() ?: 0L) + 1
        require(sequence > 0)
        putMeta("operation_sequence", sequence.toString())
        val op = UUID.randomUUID().toString()
        // An explicit dependency takes precedence over the profile dependency. The action column
        // stores the source for watched operations and the action for progress operations, which
        // lets resolve and apply filter completions.
        db.execSQL("INSERT INTO sync_outbox(op_id,account_id,device_id,sequence,entity,entity_key,profile_id,local_key,base_revision,value,status,depends_on,causal_parent,session_id,action) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", arrayOf(op, session.accountId, session.deviceId, sequence, entity, key, profile, localKey, if (key.isEmpty()) 0L else shadowRevision(session.accountId, entity, key), value.toString(), if (key.isEmpty()) "unmapped" else "pending", dependency ?: profileDependency, causal, optionalString(value, "session_id"), if (entity == "watched") optionalString(value, "source") else optionalString(value, "action")))
        putMeta("outbox_version", (outboxVersion() + 1).toString())
        return op
    }

    /**
     * Returns null without a confirmed namespace and matches bindings of the current epoch only.
     */
    private fun binding(localKey: String) = session()?.let { s ->
        if (namespace() == null) null else db.rawQuery("SELECT content FROM sync_bindings WHERE account_id=? AND local_key=? AND epoch=?", arrayOf(s.accountId, localKey, meta("catalogue_epoch").orEmpty())).use { if (it.moveToFirst()) SyncContentIdentity.fromJson(JSONObject(it.getString(0))) else null }
    }

    /**
     * Reads 0 when there is no shadow row, and that is the base revision used for keys the server
     * has never sent.
     */
    private fun shadowRevision(account: String, entity: String, key: String) = scalar("SELECT revision FROM sync_shadow WHERE account_id=? AND entity=? AND entity_key=?", arrayOf(account, entity, key))
    fun outboxVersion() = meta("outbox_version")?.toLongOrNull() ?: 0L
    /**
     * projection_version is a counter that state() reports, and it rises on every change visible
     * to the user.
     */
    private fun visible() = putMeta("projection_version", ((meta("projection_version")?.toLongOrNull() ?: 0L) + 1).toString())
    /**
     * For example, "cursor" becomes "cursor:<account>:<device>" while linked and "cursor:unlinked"
     * otherwise.
     */
    private fun scope(name: String) = session()?.let { "$name:${it.accountId}:${it.deviceId}" } ?: "$name:unlinked"
    private fun meta(name: String) = db.rawQuery("SELECT value FROM sync_meta WHERE name=?", arrayOf(name)).use { if (it.moveToFirst()) it.getString(0) else null }
    private fun putMeta(name: String, value: String) { db.execSQL("INSERT OR REPLACE INTO sync_meta(name,value) VALUES(?,?)", arrayOf(name, value)) }
    private fun deleteMeta(name: String) { db.execSQL("DELETE FROM sync_meta WHERE name=?", arrayOf(name)) }
    private fun scalar(sql: String, args: Array<String>) = db.rawQuery(sql, args).use { if (it.moveToFirst()) it.getLong(0) else 0L }

    /**
     * Kept in memory only, so a new instance always starts with false.
     */
    @Volatile var syncing = false
    /**
     * org.json isNull is true for both a missing key and a JSON null. An empty string is also
     * mapped to null.
     */
    private fun optionalString(value: JSONObject, name: String) = if (value.isNull(name)) null else value.optString(name).takeIf { it.isNotEmpty() }

    /**
     * next_retry is set to clock()+60000 while a sync runs. If neither apply, failed nor cancelled
     * follows, state() reports COOLDOWN until that time passes.
     */
    fun started() { if (session() == null) return; syncing = true; putMeta(scope("last_attempt"), clock().toString()); putMeta(scope("next_retry"), (clock() + 60000L).toString()) }
    fun cancelled() { syncing = false; putMeta(scope("next_retry"), "0") }
    fun failed(kind: SyncFailureKind) {
        syncing = false
        // The stored count is clamped to 0..20 before adding one. The delay is 60000 times 2 to
        // the power of failures-1, with the exponent capped at 6 and the result at 3600000. For
        // example, the 1st failure waits 60000 and the 3rd waits 240000. From the 7th on, 3840000
        // is cut to 3600000.
        val failures = (meta(scope("failures"))?.toIntOrNull() ?: 0).coerceIn(0, 20) + 1
        val delay = (60000L * (1L shl (failures - 1).coerceIn(0, 6))).coerceAtMost(3600000L)
        putMeta(scope("failure"), kind.name); putMeta(scope("failures"), failures.toString()); putMeta(scope("last_failure"), clock().toString()); putMeta(scope("next_retry"), (clock() + delay).toString())
    }

    fun state(): SyncState {
        val session = session(); val device = session?.deviceId.orEmpty(); val account = session?.accountId.orEmpty()
        fun count(status: String) = scalar("SELECT COUNT(*) FROM sync_outbox WHERE account_id=? AND device_id=? AND status=?", arrayOf(account, device, status)).toInt()
        val pending = count("pending"); val conflicts = count("conflict")
        // The unmapped count also includes non-profile shadow rows without a binding in the
        // current epoch, using the same SERIES favorite rule as remoteBindingCandidates. Rows with
        // NULL content never match a binding, so they are counted too.
        val unmapped = count("unmapped") + scalar("SELECT COUNT(*) FROM sync_shadow s WHERE s.account_id=? AND s.entity!='profile' AND NOT EXISTS (SELECT 1 FROM sync_bindings b WHERE b.account_id=s.account_id AND b.content=s.content AND b.epoch=? AND (s.entity!='favorite' OR s.content NOT LIKE '%\"kind\":\"SERIES\"%' OR b.local_key LIKE 'series:%'))", arrayOf(account, meta("catalogue_epoch").orEmpty())).toInt()
        val retry = meta(scope("next_retry"))?.toLongOrNull() ?: 0L
        val failure = meta(scope("failure")).orEmpty()
        // The order sets precedence. An AUTH failure is reported even while syncing, and a
        // conflict or cooldown is reported before a missing catalogue namespace.
        val status = when {
            session == null -> SyncStatus.UNLINKED
            !confirmed() -> SyncStatus.PROFILES_CONFIRMATION
            failure == "AUTH" -> SyncStatus.AUTH_REQUIRED
            syncing -> SyncStatus.SYNCING
            conflicts > 0 -> SyncStatus.CONFLICT
            retry > clock() -> SyncStatus.COOLDOWN
            namespace() == null -> SyncStatus.CATALOGUE_CONFIRMATION
            failure == "NETWORK" -> SyncStatus.OFFLINE
            else -> SyncStatus.READY
        }
        return SyncState(session != null, confirmed(), namespace(), installation().name, pending, conflicts, unmapped, meta(scope("cursor"))?.toLongOrNull() ?: 0L, meta(scope("last_attempt"))?.toLongOrNull() ?: 0L, meta(scope("last_success"))?.toLongOrNull() ?: 0L, meta(scope("last_failure"))?.toLongOrNull() ?: 0L, retry, status, meta("projection_version")?.toLongOrNull() ?: 0L, meta(scope("pull_pending")) == "1")
    }

    /**
     * Without a session, cursor 0 is returned. While unconfirmed, the current cursor is returned
     * with no operations.
     */
    fun batch(limit: Int): SyncBatch {
        val session = session() ?: return SyncBatch(0, emptyList())
        val cursor = meta(scope("cursor"))?.toLongOrNull() ?: 0L
        if (!confirmed()) return SyncBatch(cursor, emptyList())
        // A pending operation is eligible once its dependency is acked or no longer exists. A
        // resend (attempted=1) is always eligible. A fresh operation is eligible only when no
        // earlier live operation and no unresolved sent operation exists for the same entity key,
        // so there is one in flight per key. Resends come first, and the limit is clamped to
        // 1..20.
        val operations = db.rawQuery("SELECT o.op_id FROM sync_outbox o WHERE o.account_id=? AND o.device_id=? AND o.status='pending' AND (o.depends_on IS NULL OR NOT EXISTS(SELECT 1 FROM sync_outbox d WHERE d.op_id=o.depends_on AND d.status!='acked')) AND (o.attempted=1 OR (NOT EXISTS(SELECT 1 FROM sync_outbox a WHERE a.account_id=o.account_id AND a.device_id=o.device_id AND a.entity=o.entity AND a.entity_key=o.entity_key AND a.attempted=1 AND a.status IN ('pending','conflict')) AND NOT EXISTS(SELECT 1 FROM sync_outbox p WHERE p.account_id=o.account_id AND p.device_id=o.device_id AND p.entity=o.entity AND p.entity_key=o.entity_key AND p.sequence<o.sequence AND p.status IN ('pending','conflict')))) ORDER BY CASE WHEN o.attempted=1 THEN 0 ELSE 1 END,o.wire_sequence,o.sequence LIMIT ?", arrayOf(session.accountId, session.deviceId, limit.coerceIn(1, 20).toString())).use { c -> buildList { while (c.moveToNext()) add(requireNotNull(operation(c.getString(0)))) } }
            .map { operation -> val wire = operation.wireSequence ?: (((meta("wire_sequence")?.toLongOrNull() ?: 0L) + 1).also { require(it > 0); putMeta("wire_sequence", it.toString()); db.execSQL("UPDATE sync_outbox SET wire_sequence=? WHERE op_id=? AND wire_sequence IS NULL", arrayOf(it, operation.id)) }); db.execSQL("UPDATE sync_outbox SET attempted=1 WHERE op_id=?", arrayOf(operation.id)); SyncOperation(operation.id, wire, operation.entity, operation.key, operation.base, JSONObject(operation.value.toString())) }
        return SyncBatch(cursor, operations.sortedBy { it.sequence })
    }

    /**
     * Applies acknowledgements first, then pulled changes, then advances the cursor and clears
     * failure state. A require failure throws partway through this method.
     */
    fun apply(response: SyncResponse) {
        val session = requireNotNull(session())
        require(response.acks.size <= 20 && response.changes.size <= 200 && response.cursor >= 0)
        var cursor = meta(scope("cursor"))?.toLongOrNull() ?: 0L
        response.acks.forEach { ack ->
            require(ack.status in setOf("applied", "conflict", "rejected") && ack.revision >= 0)
            // Unknown op ids and operations already in a final state are ignored, so a repeated
            // acknowledgement changes nothing.
            val current = operation(ack.opId) ?: return@forEach
            require(current.account == session.accountId && current.device == session.deviceId)
            if (current.status in setOf("acked", "discarded", "archived")) return@forEach
            // When the server reports the profile deleted, every live usage operation of that
            // profile is archived and its local playback is reset, the same as a local deletion.
            if (ack.code == "profile_deleted") {
                require(ack.status == "rejected" && current.entity != "profile")
                db.execSQL("UPDATE sync_outbox SET status='archived' WHERE account_id=? AND device_id=? AND profile_id=? AND entity!='profile' AND status IN ('pending','unmapped','conflict')", arrayOf(session.accountId, session.deviceId, current.profile))
                db.execSQL("UPDATE viewing_progress SET generation=generation+1,checkpoint_sequence=-1 WHERE profile_id=?", arrayOf(current.profile))
                db.execSQL("DELETE FROM sync_playback WHERE profile_id=?", arrayOf(current.profile))
                return@forEach
            }
            // ack.current may wrap the value in a "value" field or be the value itself. The
            // revision taken is the larger of the ack's revision and the current one.
            val currentValue = ack.current?.let { if (it.has("value")) it.optJSONObject("value") else it }
            val revision = ack.revision.coerceAtLeast(ack.current?.optLong("revision") ?: 0L)
            // An explicit null value at revision 0 means the server holds nothing for the key, so
            // the shadow row is removed.
            if (ack.current?.has("value") == true && ack.current.isNull("value") && revision == 0L) db.execSQL("DELETE FROM sync_shadow WHERE account_id=? AND entity=? AND entity_key=?", arrayOf(session.accountId, current.entity, current.key))
            currentValue?.let { shadow(current.entity, current.key, it, revision, 0) }
            if (ack.status == "applied") {
                db.execSQL("UPDATE sync_outbox SET status='acked' WHERE op_id=?", arrayOf(current.id))
                // Unsent pending children whose causal parent is this operation move their
                // base_revision to the acked revision. Completion watched operations keep theirs.
                db.execSQL("UPDATE sync_outbox SET base_revision=? WHERE account_id=? AND device_id=? AND entity=? AND entity_key=? AND causal_parent=? AND attempted=0 AND status='pending' AND (entity!='watched' OR COALESCE(action,'')!='completion')", arrayOf(ack.revision, session.accountId, session.deviceId, current.entity, current.key, current.id))
                // Without a server echo, the value that was sent becomes the shadow at the acked
                // revision.
                if (currentValue == null) shadow(current.entity, current.key, current.value, ack.revision, 0)
            } else {
                db.execSQL("UPDATE sync_outbox SET status='conflict' WHERE op_id=?", arrayOf(current.id))
            }
            // projectShadow still skips the key while another live local operation for it remains.
            projectShadow(current.entity, current.key)
        }
        var previous = 0L
        // Change cursors must rise strictly within a response and stay within response.cursor.
        // Changes already applied are skipped, and the next one must be exactly cursor+1. For
        // example, with 5 stored, changes 4,5,6,7 apply only 6 and 7, while a lone 7 throws.
        response.changes.forEach { change ->
            require(change.cursor > previous && change.cursor <= response.cursor && change.revision > 0L)
            previous = change.cursor
            if (change.cursor <= cursor) return@forEach
            require(change.cursor == cursor + 1L) { "A atualização recebida precisa ser retomada." }
            shadow(change.entity, change.key, change.value, change.revision, change.updatedAt)
            projectShadow(change.entity, change.key)
            cursor = change.cursor
        }
        // The response cursor may not run past the last change actually applied. pull_pending is
        // updated only once the response has been fully consumed.
        require(response.cursor <= cursor)
        putMeta(scope("cursor"), cursor.toString())
        if (response.cursor == cursor) putMeta(scope("pull_pending"), if (response.hasMore) "1" else "0")
        putMeta(scope("last_success"), clock().toString()); putMeta(scope("failure"), ""); putMeta(scope("failures"), "0"); putMeta(scope("next_retry"), "0")
        syncing = false
        // Dependencies on acked operations are cleared first. Acked rows are then deleted unless
        // another row still names them as depends_on or causal_parent.
        db.execSQL("UPDATE sync_outbox SET depends_on=NULL WHERE depends_on IN (SELECT op_id FROM sync_outbox WHERE status='acked')")
        db.execSQL("DELETE FROM sync_outbox WHERE status='acked' AND NOT EXISTS(SELECT 1 FROM sync_outbox c WHERE c.depends_on=sync_outbox.op_id OR c.causal_parent=sync_outbox.op_id)")
    }

    private data class Op(val id: String, val account: String, val device: String, val sequence: Long, val entity: String, val key: String, val local: String, val profile: String, val base: Long, val value: JSONObject, val status: String, val wireSequence: Long?)
    private fun operation(id: String) = db.rawQuery("SELECT op_id,account_id,device_id,sequence,entity,entity_key,local_key,profile_id,base_revision,value,status,wire_sequence FROM sync_outbox WHERE op_id=?", arrayOf(id)).use { if (it.moveToFirst()) Op(it.getString(0), it.getString(1), it.getString(2), it.getLong(3), it.getString(4), it.getString(5), it.getString(6), it.getString(7), it.getLong(8), JSONObject(it.getString(9)), it.getString(10), if (it.isNull(11)) null else it.getLong(11)) else null }

    /**
     * Validates a value by entity and rebuilds it from the known fields only, with UUIDs in
     * canonical form. The key must equal content.key(profile). Any violation throws, which aborts
     * the calling apply.
     */
    private fun normalized(entity: String, key: String, input: JSONObject): JSONObject {
        require(entity in setOf("profile", "favorite", "watched", "progress"))
        if (entity == "profile") { val value = SyncProfileCodec.normalized(input); require(value.getString("profile_id") == key); return value }
        val profile = UUID.fromString(input.getString("profile_id")).toString()
        val content = SyncContentIdentity.fromJson(input.getJSONObject("content"))
        require(key == content.key(profile))
        val value = JSONObject().put("profile_id", profile).put("content", content.json())
        when (entity) {
            "progress" -> {
                require(content.kind != ContentKind.TV)
                val action = input.getString("action")
                require(action in setOf("begin", "restart", "checkpoint"))
                value.put("action", action).put("session_id", UUID.fromString(input.getString("session_id")).toString())
                listOf("generation", "checkpoint_sequence", "position_ms", "duration_ms").forEach {
                    val number = input.getLong(it)
                    require(number >= 0L)
                    value.put(it, number)
                }
                // A restart must start at position 0.
                if (action == "restart") require(value.getLong("position_ms") == 0L)
                optionalString(input, "device_id")?.let { value.put("device_id", UUID.fromString(it).toString()) }
                if (input.has("session_active")) value.put("session_active", input.getBoolean("session_active"))
                if (input.has("session_epoch")) value.put("session_epoch", input.getLong("session_epoch"))
            }
            "favorite" -> { require(input.get("active") is Boolean); value.put("active", input.getBoolean("active")) }
            "watched" -> {
                require(content.kind != ContentKind.TV && input.get("active") is Boolean)
                val source = input.getString("source")
                require(source in setOf("manual", "completion"))
                value.put("active", input.getBoolean("active")).put("source", source)
                // Only completions carry a session, a generation and a checkpoint reference.
                if (source == "completion") {
                    value.put("session_id", UUID.fromString(input.getString("session_id")).toString())
                    require(input.getLong("generation") >= 0L && input.getLong("checkpoint_sequence") >= 0L)
                    value.put("generation", input.getLong("generation")).put("checkpoint_sequence", input.getLong("checkpoint_sequence"))
                }
            }
        }
        // The limit is on the encoded bytes of the rebuilt value, not on its character count.
        require(value.toString().toByteArray().size <= 8192)
        return value
    }

    /**
     * Stores a server value unless it is older than the current shadow. The same nonzero revision
     * only refreshes updated_at, and only when at is greater than 0.
     */
    private fun shadow(entity: String, key: String, input: JSONObject, revision: Long, at: Long) {
        val session = requireNotNull(session())
        val value = normalized(entity, key, input)
        val current = shadowRevision(session.accountId, entity, key)
        if (revision < current) return
        if (revision == current && current > 0) { if (at > 0) db.execSQL("UPDATE sync_shadow SET updated_at=? WHERE account_id=? AND entity=? AND entity_key=?", arrayOf(at, session.accountId, entity, key)); return }
        // INSERT OR REPLACE omits projected_revision, so it goes back to 0 and the new revision
        // becomes projectable again.
        db.execSQL("INSERT OR REPLACE INTO sync_shadow(account_id,entity,entity_key,revision,value,content,updated_at) VALUES(?,?,?,?,?,?,?)", arrayOf(session.accountId, entity, key, revision, value.toString(), value.optJSONObject("content")?.let(SyncContentIdentity::fromJson)?.canonicalJson(), at))
    }

    fun conflicts(limit: Int): List<Conflict> {
        val session = session() ?: return emptyList()
        // For each conflict, local is the newest live value for the key, which may be a later
        // pending operation than the conflicted one. remote is the shadow value, or null when the
        // server has none.
        return db.rawQuery("SELECT op_id FROM sync_outbox WHERE account_id=? AND device_id=? AND status='conflict' ORDER BY sequence LIMIT ?", arrayOf(session.accountId, session.deviceId, limit.coerceIn(1, 20).toString())).use { c -> buildList {
            while (c.moveToNext()) {
                val op = requireNotNull(operation(c.getString(0)))
                val remote = db.rawQuery("SELECT value FROM sync_shadow WHERE account_id=? AND entity=? AND entity_key=?", arrayOf(session.accountId, op.entity, op.key)).use { row -> if (row.moveToFirst()) JSONObject(row.getString(0)) else null }
                val local = db.rawQuery("SELECT value FROM sync_outbox WHERE account_id=? AND device_id=? AND entity=? AND entity_key=? AND status IN ('pending','conflict') ORDER BY sequence DESC LIMIT 1", arrayOf(session.accountId, session.deviceId, op.entity, op.key)).use { row -> if (row.moveToFirst()) JSONObject(row.getString(0)) else op.value }
                add(Conflict(op.id, op.entity, op.local, local, remote))
            }
        } }
    }

    fun resolve(opId: String, useLocal: Boolean) {
        val session = requireNotNull(session())
        val op = requireNotNull(operation(opId))
        require(op.account == session.accountId && op.device == session.deviceId && op.status == "conflict")
        // The newest live value is the one kept when useLocal is true. Every live operation for
        // the key is then discarded.
        val latest = db.rawQuery("SELECT value FROM sync_outbox WHERE account_id=? AND device_id=? AND entity=? AND entity_key=? AND status IN ('pending','conflict') ORDER BY sequence DESC LIMIT 1", arrayOf(session.accountId, session.deviceId, op.entity, op.key)).use { if (it.moveToFirst()) JSONObject(it.getString(0)) else error("Check failed.") }
        db.execSQL("UPDATE sync_outbox SET status='discarded' WHERE account_id=? AND device_id=? AND entity=? AND entity_key=? AND status IN ('pending','conflict')", arrayOf(session.accountId, session.deviceId, op.entity, op.key))
        // Completions that depended on, or shared a session with, a discarded progress operation
        // for this key are archived along with it.
        if (op.entity == "progress") db.execSQL(
            "UPDATE sync_outbox SET status='archived' WHERE account_id=? AND device_id=? AND profile_id=? AND entity='watched' AND action='completion' AND status IN ('pending','unmapped','conflict') AND (depends_on IN (SELECT op_id FROM sync_outbox WHERE account_id=? AND device_id=? AND entity='progress' AND entity_key=? AND status='discarded') OR session_id IN (SELECT session_id FROM sync_outbox WHERE account_id=? AND device_id=? AND entity='progress' AND entity_key=? AND status='discarded'))",
            arrayOf(
                session.accountId, session.deviceId, op.profile,
                session.accountId, session.deviceId, op.key,
                session.accountId, session.deviceId, op.key
            )
        )
        // Taking the remote side with a shadow row forces that row into the local tables. Without
        // one, the server holds nothing: the profile loses its ownership and all of its
        // operations, progress is hidden, and favorites or watched flags are switched off.
        if (!useLocal) {
            if (scalar("SELECT COUNT(*) FROM sync_shadow WHERE account_id=? AND entity=? AND entity_key=?", arrayOf(session.accountId, op.entity, op.key)) > 0) {
                projectShadow(op.entity, op.key, force = true)
                // Children that pointed at the discarded profile operation lose that dependency.
                if (op.entity == "profile") retargetProfileDependencies(op.profile, null)
            } else when (op.entity) {
                "profile" -> {
                    db.execSQL("DELETE FROM sync_profile_owners WHERE profile_id=? AND account_id=?", arrayOf(op.profile, session.accountId))
                    db.execSQL("UPDATE sync_outbox SET status='archived' WHERE account_id=? AND device_id=? AND profile_id=? AND status IN ('pending','unmapped','conflict')", arrayOf(session.accountId, session.deviceId, op.profile))
                }
                "progress" -> {
                    val visible = scalar("SELECT has_progress FROM viewing_progress WHERE profile_id=? AND item_id=?", arrayOf(op.profile, op.local)) != 0L
                    db.execSQL("UPDATE viewing_progress SET generation=generation+1,checkpoint_sequence=-1,has_progress=0 WHERE profile_id=? AND item_id=?", arrayOf(op.profile, op.local))
                    if (visible) visible()
                }
                "favorite" -> {
                    val changed = scalar("SELECT active FROM viewing_favorites WHERE profile_id=? AND favorite_key=?", arrayOf(op.profile, op.local)) != 0L
                    db.execSQL("UPDATE viewing_favorites SET active=0,updated_at=? WHERE profile_id=? AND favorite_key=?", arrayOf(clock(), op.profile, op.local)); if (changed) visible()
                }
                "watched" -> {
                    val changed = scalar("SELECT active FROM viewing_watched WHERE profile_id=? AND item_id=?", arrayOf(op.profile, op.local)) != 0L
                    db.execSQL("UPDATE viewing_watched SET active=0,updated_at=? WHERE profile_id=? AND item_id=?", arrayOf(clock(), op.profile, op.local))
                    db.execSQL("UPDATE viewing_progress SET generation=generation+1,checkpoint_sequence=-1 WHERE profile_id=? AND item_id=?", arrayOf(op.profile, op.local)); if (changed) visible()
                }
            }
            return
        }
        // A local completion is resent as a manual watched flag, without its old session
        // reference.
        if (op.entity == "watched") {
            latest.put("source", "manual")
            latest.remove("session_id")
            latest.remove("generation")
            latest.remove("checkpoint_sequence")
        }
        // Progress starts a new generation and a new session at the latest position, and counts as
        // a restart when that position is 0.
        if (op.entity == "progress") {
            val generation = scalar("SELECT generation FROM viewing_progress WHERE profile_id=? AND item_id=?", arrayOf(op.profile, op.local)) + 1
            db.execSQL("UPDATE viewing_progress SET generation=?,checkpoint_sequence=-1 WHERE profile_id=? AND item_id=?", arrayOf(generation, op.profile, op.local))
            val content = SyncContentIdentity.fromJson(latest.getJSONObject("content"))
            began(op.profile, op.local, content.kind, generation, latest.getLong("position_ms"), latest.getLong("duration_ms"), latest.getLong("position_ms") == 0L)
            checkpoint(op.profile, op.local, content.kind, generation, 0, latest.getLong("position_ms"), latest.getLong("duration_ms"), false)
        } else {
            val replacement = enqueue(op.entity, op.profile, op.local, latest)
            // requireNotNull throws when enqueue refuses the replacement, for example on an
            // unconfirmed link.
            if (op.entity == "profile") retargetProfileDependencies(op.profile, requireNotNull(replacement))
        }
    }

    // Points pending children that depended on a discarded profile operation at
    // its replacement, or clears the dependency when there is none.
    private fun retargetProfileDependencies(profile: String, replacement: String?) {
        val session = requireNotNull(session())
        db.execSQL("UPDATE sync_outbox SET depends_on=? WHERE account_id=? AND device_id=? AND profile_id=? AND status IN ('pending','unmapped','conflict') AND depends_on IN (SELECT op_id FROM sync_outbox WHERE account_id=? AND device_id=? AND entity='profile' AND entity_key=? AND status='discarded')", arrayOf(replacement, session.accountId, session.deviceId, profile, session.accountId, session.deviceId, profile))
    }

    /**
     * Skips keys with a live local operation so that pending local intent is not overwritten. Rows
     * already projected are skipped unless force is set. An updated_at of 0 falls back to clock().
     */
    private fun projectShadow(entity: String, key: String, force: Boolean = false) {
        val session = session() ?: return
        if (pending(entity, key)) return
        db.rawQuery("SELECT value,updated_at,revision,projected_revision FROM sync_shadow WHERE account_id=? AND entity=? AND entity_key=?", arrayOf(session.accountId, entity, key)).use { cursor ->
            if (!cursor.moveToFirst() || !force && cursor.getLong(2) <= cursor.getLong(3)) return
            val value = JSONObject(cursor.getString(0))
            val at = cursor.getLong(1).takeIf { it > 0 } ?: clock()
            // The projected revision is recorded only when project succeeds, so a refused row
            // stays eligible for restoreUnprojectedUsage or a forced projection.
            if (project(entity, value, at)) db.execSQL("UPDATE sync_shadow SET projected_revision=revision WHERE account_id=? AND entity=? AND entity_key=?", arrayOf(session.accountId, entity, key))
        }
    }
    private fun pending(entity: String, key: String): Boolean { val s = session() ?: return false; return scalar("SELECT COUNT(*) FROM sync_outbox WHERE account_id=? AND device_id=? AND entity=? AND entity_key=? AND status IN ('pending','unmapped','conflict')", arrayOf(s.accountId, s.deviceId, entity, key)) > 0 }
    /**
     * Only active profiles are covered, because profiles() excludes deleted ones.
     */
    private fun projectMatching(content: SyncContentIdentity) { if (session() == null) return; profiles().forEach { profile -> listOf("favorite", "watched", "progress").forEach { entity -> projectShadow(entity, content.key(profile.id), force = true) } } }

    /**
     * Returns true once the value has a target. A profile is saved without enqueueing and gets an
     * owner row. Usage is written into every local key bound to the content in the current epoch,
     * and true is returned when any binding exists, even if every key was skipped.
     */
    private fun project(entity: String, value: JSONObject, at: Long): Boolean {
        if (entity == "profile") {
            if (!saveProfileValue(value, local = false)) return false
            val id = value.getString("profile_id")
            val owner = requireNotNull(session()?.accountId)
            db.execSQL("INSERT OR REPLACE INTO sync_profile_owners(profile_id,account_id) VALUES(?,?)", arrayOf(id, owner))
            return true
        }
        val session = session() ?: return false
        namespace() ?: return false
        val profile = value.getString("profile_id")
        if (profileValue(profile) == null || isDeleted(profile)) return false
        val content = SyncContentIdentity.fromJson(value.getJSONObject("content"))
        if (content.catalogueId != namespace()) return false
        val contentJson = content.canonicalJson()
        val keys = db.rawQuery("SELECT local_key FROM sync_bindings WHERE account_id=? AND content=? AND epoch=?", arrayOf(session.accountId, contentJson, meta("catalogue_epoch").orEmpty())).use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }
        keys.forEach { item ->
            when (entity) {
                "favorite" -> {
                    // A SERIES favorite is written only to "series:" keys, and watched and
                    // progress never are.
                    if (SyncContentIdentity.fromJson(value.getJSONObject("content")).kind == ContentKind.SERIES && !item.startsWith("series:")) return@forEach
                    val active = value.getBoolean("active")
                    val old = scalar("SELECT active FROM viewing_favorites WHERE profile_id=? AND favorite_key=?", arrayOf(profile, item)) != 0L
                    db.execSQL("INSERT INTO viewing_favorites(profile_id,favorite_key,active,updated_at) VALUES(?,?,?,?) ON CONFLICT(profile_id,favorite_key) DO UPDATE SET active=excluded.active,updated_at=excluded.updated_at", arrayOf(profile, item, if (active) 1 else 0, at)); if (old != active) visible()
                }
                "watched" -> {
                    if (item.startsWith("series:")) return@forEach
                    val active = value.getBoolean("active")
                    val old = scalar("SELECT active FROM viewing_watched WHERE profile_id=? AND item_id=?", arrayOf(profile, item)) != 0L
                    db.execSQL("INSERT INTO viewing_watched(profile_id,item_id,active,updated_at) VALUES(?,?,?,?) ON CONFLICT(profile_id,item_id) DO UPDATE SET active=excluded.active,updated_at=excluded.updated_at", arrayOf(profile, item, if (active) 1 else 0, at)); if (old != active) visible()
                }
                "progress" -> {
                    if (item.startsWith("series:")) return@forEach
                    val old = db.rawQuery("SELECT position_ms,duration_ms FROM viewing_progress WHERE profile_id=? AND item_id=? AND has_progress=1", arrayOf(profile, item)).use { if (it.moveToFirst()) it.getLong(0) to it.getLong(1) else null }
                    val position = value.getLong("position_ms"); val duration = value.getLong("duration_ms")
                    val local = playback(profile, item)
                    // A pristine value is this device's own empty begin for an item with no stored
                    // progress. It is not written, so an initial 0/0 begin creates no progress
                    // row.
                    val pristine = old == null && position == 0L && duration == 0L && value.optString("action") == "begin" && local?.sessionId == value.getString("session_id")
                    if (!pristine && (old?.first != position || old.second != duration)) { db.execSQL("INSERT INTO viewing_progress(profile_id,item_id,kind,position_ms,duration_ms,updated_at,has_progress) VALUES(?,?,?,?,?,?,1) ON CONFLICT(profile_id,item_id) DO UPDATE SET kind=excluded.kind,position_ms=excluded.position_ms,duration_ms=excluded.duration_ms,updated_at=excluded.updated_at,has_progress=1", arrayOf(profile, item, SyncContentIdentity.fromJson(value.getJSONObject("content")).kind.name, position, duration, at)); visible() }
                    // When the server reports the session ended, or another session is active than
                    // the local one, the generation is bumped and checkpoint_sequence is reset.
                    if (value.has("session_active") && (!value.getBoolean("session_active") || (local != null && local.sessionId != value.getString("session_id"))))
                        db.execSQL("UPDATE viewing_progress SET generation=generation+1,checkpoint_sequence=-1 WHERE profile_id=? AND item_id=?", arrayOf(profile, item))
                }
            }
        }
        return keys.isNotEmpty()
    }

    /**
     * local holds the newest live local value and remote the shadow value, which is null when the
     * server has none.
     */
    data class Conflict(val opId: String, val entity: String, val localKey: String, val local: JSONObject, val remote: JSONObject?)
}
