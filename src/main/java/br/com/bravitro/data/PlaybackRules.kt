/*
 * Decides whether a saved position may be resumed.
 */
package br.com.bravitro.data

object PlaybackRules {
    private const val END_MARGIN_MS = 15_000L

    fun canResume(kind: ContentKind, progress: PlaybackProgress?, watched: Boolean = false): Boolean =
        progress != null && canResume(kind, progress.positionMs, progress.durationMs, watched)

    /**
     * TV never resumes. The last 15 s count as finished, and duration ≤ 0 allows any positive
     * position. Example: 590000 of 600000 fails, because 590000 is not below 585000.
     */
    fun canResume(kind: ContentKind, positionMs: Long, durationMs: Long, watched: Boolean = false): Boolean =
        kind != ContentKind.TV &&
            !watched &&
            positionMs > 0 &&
            (durationMs <= 0 || positionMs < durationMs - END_MARGIN_MS)
}
