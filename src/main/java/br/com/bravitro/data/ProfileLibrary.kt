/*
 * Stores favorites, watch history, subtitle preferences and viewer preferences per profile id in
 * one mutable map of snapshots. Each writer takes the stored snapshot, or a default one, copies it
 * with one field replaced and puts it back. Readers fall back to defaults, so an unknown profile
 * reads as empty. The constructor and snapshot() copy the collections so callers don't share them
 * with the map.
 */
package br.com.bravitro.data

/**
 * Per-profile favorites, preferences and watch history.
 */
class ProfileLibrary(initial: Map<String, ProfileSnapshot> = emptyMap()) {
    private val profiles = initial.mapValues { (_, snapshot) ->
        snapshot.copy(favorites = snapshot.favorites.toSet(), history = snapshot.history.toList())
    }.toMutableMap()

    fun favorites(profileId: String): Set<String> =
        profiles[profileId]?.favorites?.toSet().orEmpty()

    /**
     * Returns true when the item was added and false when it was removed.
     */
    fun toggleFavorite(profileId: String, itemId: String): Boolean {
        val current = profiles[profileId] ?: ProfileSnapshot()
        val next = current.favorites.toMutableSet()
        val enabled = if (itemId in next) {
            next.remove(itemId)
            false
        } else {
            next.add(itemId)
            true
        }
        profiles[profileId] = current.copy(favorites = next)
        return enabled
    }

    fun history(profileId: String): List<PlaybackProgress> =
        profiles[profileId]?.history.orEmpty().sortedByDescending { it.updatedAt }

    fun saveProgress(
        profileId: String,
        itemId: String,
        positionMs: Long,
        durationMs: Long,
        now: Long = System.currentTimeMillis(),
    ) {
        val current = profiles[profileId] ?: ProfileSnapshot()
        val duration = durationMs.coerceAtLeast(0L)
        // Negative values become 0. The position is capped at the duration only when a duration is
        // known, so 130000 of 120000 becomes 120000.
        val safePosition = positionMs.coerceAtLeast(0L).let {
            if (duration > 0L) it.coerceAtMost(duration) else it
        }
        val entry = PlaybackProgress(itemId, safePosition, duration, now)
        // The new entry replaces any older entry for the same item. The list then keeps the 100
        // most recent entries by updatedAt.
        val next = (listOf(entry) + current.history.filterNot { it.itemId == itemId })
            .sortedByDescending { it.updatedAt }
            .take(100)
        profiles[profileId] = current.copy(history = next)
    }

    fun subtitlePrefs(profileId: String): SubtitlePrefs =
        profiles[profileId]?.subtitles ?: SubtitlePrefs()

    fun saveSubtitlePrefs(profileId: String, prefs: SubtitlePrefs) {
        val current = profiles[profileId] ?: ProfileSnapshot()
        profiles[profileId] = current.copy(subtitles = prefs.normalized())
    }

    fun viewerPreferences(profileId: String): ViewerPreferences =
        (profiles[profileId]?.preferences ?: ViewerPreferences()).normalized()

    fun updateViewerPreferences(profileId: String, prefs: ViewerPreferences): ViewerPreferences {
        val normalized = prefs.normalized()
        // Writes only when the normalized value differs from what is stored, so an unknown profile
        // gains no entry for default preferences.
        if (viewerPreferences(profileId) != normalized) {
            val current = profiles[profileId] ?: ProfileSnapshot()
            profiles[profileId] = current.copy(preferences = normalized)
        }
        return normalized
    }

    fun snapshot(): Map<String, ProfileSnapshot> = profiles.mapValues { (_, snapshot) ->
        snapshot.copy(favorites = snapshot.favorites.toSet(), history = snapshot.history.toList())
    }

    /**
     * The threshold is the duration minus a tenth, so 100000 ms needs 90000 ms. Integer division
     * rounds that tenth down.
     */
    companion object {
        /** A movie/episode is considered watched after 90% or completion. TV is never marked watched. */
        fun shouldMarkWatched(kind: ContentKind, positionMs: Long, durationMs: Long): Boolean =
            kind != ContentKind.TV && durationMs > 0L && positionMs >= durationMs - durationMs / 10
    }
}
