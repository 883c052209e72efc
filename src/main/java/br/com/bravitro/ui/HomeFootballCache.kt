/*
 * Records the profile, team, revision and day that a football row was queried for, and until when
 * it stays valid; matches adds the expiry check to matchesContext.
 */
package br.com.bravitro.ui

internal data class HomeFootballCache(
    val profileId: String,
    val team: String,
    val revision: String,
    val dayStartMs: Long,
    val queriedAt: Long,
    val validUntil: Long,
    val row: HomeFootballRow?
) {
    /**
     * A nowMs before queriedAt fails, so a clock set backwards invalidates the entry.
     */
    fun matchesContext(
        profileId: String,
        team: String,
        revision: String,
        dayStartMs: Long,
        nowMs: Long
    ): Boolean = this.profileId == profileId &&
        this.team == team &&
        this.revision == revision &&
        this.dayStartMs == dayStartMs &&
        nowMs >= queriedAt

    fun matches(
        profileId: String,
        team: String,
        revision: String,
        dayStartMs: Long,
        nowMs: Long
    ): Boolean = matchesContext(profileId, team, revision, dayStartMs, nowMs) &&
        nowMs < validUntil
}
