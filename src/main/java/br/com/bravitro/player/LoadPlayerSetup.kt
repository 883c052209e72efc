/*
 * Gathers what playback needs for one item: loads the snapshot, checks the profile exists, starts
 * a playback session, then reads subtitle and normalized viewer preferences.
 */
package br.com.bravitro.player

internal suspend fun loadPlayerSetup(activity: PlayerActivity, itemId: String, fromBeginning: Boolean): PlayerActivity.PlayerSetup {
    val snapshot = activity.repository.load()
    // Throws IllegalArgumentException before any session begins if the profile is absent.
    require(snapshot.profiles.any { it.id == activity.profileId })
    val item = requireNotNull(activity.repository.item(itemId)) { "Missing item" }
    val session = activity.repository.beginPlayback(activity.profileId, itemId, item.kind, fromBeginning)
    val profile = snapshot.profiles.first { it.id == activity.profileId }
    val subtitlePrefs = activity.repository.subtitlePrefs(activity.profileId)
    val playbackPrefs = activity.repository.viewerPreferences(activity.profileId).normalized()
    return PlayerActivity.PlayerSetup(
        item,
        subtitlePrefs,
        playbackPrefs,
        session,
        profile
    )
}
