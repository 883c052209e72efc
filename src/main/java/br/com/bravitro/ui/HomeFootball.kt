/*
 * Builds the home screen's favourite-team football row, its cache entry and the labels shown for
 * each entry. select merges today's and tomorrow's broadcasts into at most three entries, cache
 * stamps a row with an expiry, and retainFocused keeps a focused entry in place when a fresh row
 * arrives for the same day and revision.
 */
package br.com.bravitro.ui

import br.com.bravitro.data.ContentKind
import br.com.bravitro.data.FootballBroadcast
import br.com.bravitro.data.FootballSchedule

internal object HomeFootball {
    fun cache(
        profileId: String,
        team: String,
        revision: String,
        dayStartMs: Long,
        nowMs: Long,
        dayEndMs: Long,
        row: HomeFootballRow?
    ): HomeFootballCache {
        // The cache expires at the end of the day or when the first still-running broadcast ends
        val firstEnd = row?.entries
            ?.asSequence()
            ?.map { it.broadcast.endMs }
            ?.filter { it > nowMs }
            ?.minOrNull()
        // validUntil is the earlier of the day end and the first future broadcast end, e.g. day
        // end 24:00 and a match ending 21:50 gives 21:50; ends at or before nowMs are ignored, so
        // a null or empty row falls back to dayEndMs.
        return HomeFootballCache(
            profileId,
            team,
            revision,
            dayStartMs,
            nowMs,
            minOf(dayEndMs, firstEnd ?: dayEndMs),
            row
        )
    }

    fun select(
        team: String,
        today: List<FootballBroadcast>,
        tomorrow: List<FootballBroadcast>,
        nowMs: Long
    ): List<HomeFootballEntry> =
        (today.map { HomeFootballEntry(it, 0) } + tomorrow.map { HomeFootballEntry(it, 1) })
            .filter {
                // Keeps broadcasts that have not ended, have a positive duration, air on a TV
                // channel and match the team; since today's entries come first, distinctBy keeps
                // today's copy of a duplicated id.
                it.broadcast.endMs > nowMs &&
                    it.broadcast.endMs > it.broadcast.startMs &&
                    it.broadcast.channels.any { channel -> channel.kind == ContentKind.TV } &&
                    FootballSchedule.isFavorite(it.broadcast, team)
            }
            .distinctBy { it.broadcast.id }
            .sortedWith(
                compareBy<HomeFootballEntry>{ it.dayOffset }
                    .thenBy { it.broadcast.startMs }
                    .thenBy { it.broadcast.id }
            )
            .take(3)

    fun retainFocused(
        previous: HomeFootballRow?,
        fresh: HomeFootballRow?,
        focusedId: String?,
        dayStartMs: Long,
        revision: String
    ): HomeFootballRow? {
        // Nothing is retained without a previous row, a focused id inside it, or the same day and
        // revision.
        if (previous == null || focusedId == null ||
            previous.dayStartMs != dayStartMs ||
            previous.revision != revision ||
            previous.entries.none { it.broadcast.id == focusedId }
        ) return fresh
        // A fresh row for another day, revision or team replaces the old one outright.
        if (fresh != null &&
            (fresh.dayStartMs != dayStartMs ||
                fresh.revision != revision ||
                fresh.team != previous.team)
        ) return fresh
        val freshEntries = fresh?.entries.orEmpty()
        val freshById = freshEntries.associateBy { it.broadcast.id }
        // Old entries keep their order but take fresh data for the same id, then new fresh entries
        // fill up to three, e.g. previous [A,B,C] and fresh [B',D] give [A,B',C].
        val retainedEntries = previous.entries.map { freshById[it.broadcast.id] ?: it }
        val entries = (retainedEntries + freshEntries)
            .distinctBy { it.broadcast.id }
            .take(3)
        // Row fields other than entries come from fresh when it exists.
        return (fresh ?: previous).copy(entries = entries)
    }

    fun stateLabel(entry: HomeFootballEntry, nowMs: Long): String {
        val prefix = if (entry.broadcast.replay) "Reprise · " else ""
        return prefix + ProgrammeUiClock.stateLabel(
            ProgrammeUiClock.state(entry.broadcast.startMs, entry.broadcast.endMs, nowMs)
        )
    }

    fun timeLabel(entry: HomeFootballEntry): String {
        val day = if (entry.dayOffset == 0) "Hoje" else "Amanhã"
        val range = "${ProgrammeUiClock.timeLabel(entry.broadcast.startMs)}–${ProgrammeUiClock.timeLabel(entry.broadcast.endMs)}"
        return "$day · $range · Brasília"
    }
}
