/*
 * Runs the next-episode countdown as a small state machine. offer() picks the first phase from the
 * season-end flag, the next id, autoplay and the current visibility. tick() drains a 10-second
 * budget by elapsed clock time only while resumed and counting. pause(), resume() and stop() track
 * visibility and move between COUNTING and PAUSED. fire() and playNow() hand out the next id with
 * a FIRED snapshot, and callers should pass one monotonic elapsed clock throughout.
 */
package br.com.bravitro.player

class NextEpisodeCountdown {
    private enum class Visibility {
        RESUMED,
        PAUSED,
        STOPPED,
    }

    var snapshot = NextEpisodeSnapshot()
        private set
    private var lastTickMs = 0L
    private var visibility = Visibility.STOPPED

    // Each playback key is offered only once.
    private val offeredKeys = HashSet<NextEpisodePlaybackKey>()

    fun offer(
        key: NextEpisodePlaybackKey,
        nextItemId: String?,
        autoplayEnabled: Boolean,
        nowElapsedMs: Long,
        seasonEnded: Boolean = false,
    ): NextEpisodeSnapshot {
        // A repeated key returns the current snapshot unchanged, so re-offering cannot restart a
        // countdown.
        if (!offeredKeys.add(key)) return snapshot

        // A blank next id, or one equal to the current item, counts as none and yields NO_NEXT.
        val nextId = nextItemId?.takeIf { it.isNotBlank() && it != key.itemId }
        // The order of checks matters: a season end wins even when a next item exists.
        val phase =
            when {
                seasonEnded -> NextEpisodePhase.SEASON_END
                nextId == null -> NextEpisodePhase.NO_NEXT
                !autoplayEnabled -> NextEpisodePhase.MANUAL
                visibility == Visibility.STOPPED -> NextEpisodePhase.STOPPED
                visibility == Visibility.PAUSED -> NextEpisodePhase.PAUSED
                else -> NextEpisodePhase.COUNTING
            }
        snapshot =
            NextEpisodeSnapshot(
                phase = phase,
                key = key,
                nextItemId = nextId,
                remainingMs = if (phase == NextEpisodePhase.COUNTING || phase == NextEpisodePhase.PAUSED) DURATION_MS else 0L,
                seasonEnded = seasonEnded,
            )
        // Sets the baseline that advance() subtracts from.
        lastTickMs = nowElapsedMs
        return snapshot
    }

    fun tick(nowElapsedMs: Long): NextEpisodeUpdate {
        if (visibility == Visibility.RESUMED && snapshot.phase == NextEpisodePhase.COUNTING) {
            advance(nowElapsedMs)
            if (snapshot.remainingMs == 0L) return fire()
        }
        return NextEpisodeUpdate(snapshot)
    }

    fun pause(nowElapsedMs: Long): NextEpisodeSnapshot {
        if (snapshot.phase == NextEpisodePhase.COUNTING) {
            // Banks time elapsed since the last tick before freezing the countdown.
            advance(nowElapsedMs)
            snapshot = snapshot.copy(phase = NextEpisodePhase.PAUSED)
        }
        visibility = Visibility.PAUSED
        return snapshot
    }

    fun resume(nowElapsedMs: Long): NextEpisodeSnapshot {
        visibility = Visibility.RESUMED
        if (snapshot.phase == NextEpisodePhase.PAUSED) {
            snapshot = snapshot.copy(phase = NextEpisodePhase.COUNTING)
            // Resetting the baseline keeps paused time from being subtracted: 4000 ms left before
            // a 30 s pause is still 4000 ms after resume.
            lastTickMs = nowElapsedMs
        }
        return snapshot
    }

    fun stop(): NextEpisodeSnapshot {
        visibility = Visibility.STOPPED
        // With no key nothing was offered yet, and FIRED stays final.
        if (snapshot.key != null && snapshot.phase != NextEpisodePhase.FIRED) {
            snapshot = snapshot.copy(phase = NextEpisodePhase.STOPPED, remainingMs = 0L)
        }
        return snapshot
    }

    fun cancel(): NextEpisodeSnapshot {
        if (snapshot.key != null && snapshot.phase != NextEpisodePhase.FIRED) {
            snapshot = snapshot.copy(phase = NextEpisodePhase.CANCELLED, remainingMs = 0L)
        }
        return snapshot
    }

    fun playNow(): NextEpisodeUpdate =
        if (visibility == Visibility.RESUMED && snapshot.nextItemId != null && snapshot.phase != NextEpisodePhase.FIRED) {
            fire()
        } else {
            NextEpisodeUpdate(snapshot)
        }

    private fun fire(): NextEpisodeUpdate {
        val nextId = snapshot.nextItemId ?: return NextEpisodeUpdate(snapshot)
        snapshot = snapshot.copy(phase = NextEpisodePhase.FIRED, remainingMs = 0L)
        return NextEpisodeUpdate(snapshot, nextId)
    }

    private fun advance(nowElapsedMs: Long) {
        // An unchanged or backward clock leaves the remaining time alone.
        if (nowElapsedMs <= lastTickMs) return
        // An overflowing difference counts as the whole remaining time.
        val elapsed = (nowElapsedMs - lastTickMs).takeIf { it >= 0L } ?: Long.MAX_VALUE
        // With 10000 ms left, a last tick at 1000 and now at 4500, 6500 ms remain.
        snapshot = snapshot.copy(remainingMs = (snapshot.remainingMs - elapsed).coerceAtLeast(0L))
        lastTickMs = nowElapsedMs
    }

    companion object {
        const val DURATION_MS: Long = 10_000
    }
}
