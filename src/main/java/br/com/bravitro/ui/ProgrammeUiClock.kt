/*
 * Turns epoch-millisecond times into programme states, Portuguese labels and day ranges, always
 * read in the America/Sao_Paulo zone whatever the device zone is. It also gives the delay to the
 * next 30-second refresh tick and builds the guide status sentence from an EpgRefreshStatus.
 */
package br.com.bravitro.ui

import br.com.bravitro.data.EpgRefreshStatus
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal object ProgrammeUiClock {
    const val TICK_INTERVAL_MS = 30_000L

    private val brasilia: TimeZone
        get() = TimeZone.getTimeZone("America/Sao_Paulo")
    private val portuguese: Locale = Locale("pt", "BR")

    /**
     * Windows are half-open: with start 10 and end 20, now 10 is LIVE and now 20 is ENDED, and an
     * empty or reversed window is always ENDED.
     */
    fun state(startMs: Long, endMs: Long, nowMs: Long): ProgrammeUiState = when {
        endMs <= startMs || nowMs >= endMs -> ProgrammeUiState.ENDED
        nowMs >= startMs -> ProgrammeUiState.LIVE
        else -> ProgrammeUiState.SCHEDULED
    }

    fun stateLabel(state: ProgrammeUiState): String = when (state) {
        ProgrammeUiState.SCHEDULED -> "Programado"
        ProgrammeUiState.LIVE -> "No ar"
        ProgrammeUiState.ENDED -> "Encerrado"
    }

    fun accessibleLabel(state: ProgrammeUiState): String = when (state) {
        ProgrammeUiState.SCHEDULED -> "A seguir"
        ProgrammeUiState.LIVE -> "Agora"
        ProgrammeUiState.ENDED -> "Encerrado"
    }

    fun nextTickDelayMs(nowMs: Long): Long {
        // The double modulo keeps the remainder between 0 and 29,999 even for negative times: now
        // 65,000 gives a delay of 25,000, now 60,000 gives a full 30,000, and now -5,000 gives
        // 5,000.
        val remainder = ((nowMs % TICK_INTERVAL_MS) + TICK_INTERVAL_MS) % TICK_INTERVAL_MS
        return TICK_INTERVAL_MS - remainder
    }

    fun dayWindow(nowMs: Long, dayOffset: Int = 0): Pair<Long, Long> {
        // Midnight of the Sao Paulo day containing nowMs is found first, then dayOffset whole days
        // are added; the end is the following midnight, so the pair is a half-open day range.
        val start = Calendar.getInstance(brasilia, portuguese).apply {
            timeInMillis = nowMs
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            add(Calendar.DAY_OF_YEAR, dayOffset)
        }
        val end = start.clone() as Calendar
        end.add(Calendar.DAY_OF_YEAR, 1)
        return start.timeInMillis to end.timeInMillis
    }

    fun timeLabel(ms: Long): String = format("HH:mm", ms)
    fun dayLabel(ms: Long): String = format("EEE, dd MMM", ms)
    fun updatedLabel(ms: Long): String = format("dd/MM 'às' HH:mm", ms)
    fun dateLabel(ms: Long): String = format("dd/MM", ms)

    /**
     * A new formatter per call means no SimpleDateFormat, which holds mutable state, is shared
     * between callers.
     */
    private fun format(pattern: String, ms: Long): String =
        SimpleDateFormat(pattern, portuguese).apply { timeZone = brasilia }.format(Date(ms))

    fun guideSummary(status: EpgRefreshStatus, nowMs: Long): String {
        val hasGuide = status.guide.configured || status.guide.updatedAt > 0
        val saved = if (status.guide.updatedAt > 0) {
            "Guia salvo · atualizado em ${updatedLabel(status.guide.updatedAt)}"
        } else if (status.guide.configured) {
            "Guia salvo disponível."
        } else {
            "Programação EPG ainda não configurada."
        }
        // Checks run in order: an active refresh hides any failure, a failure counts only if newer
        // than the last success, and staleness shows only when neither applies.
        val operation = when {
            status.refreshing -> "Atualizando em segundo plano."
            status.lastFailureAt > status.lastSuccessAt ->
                if (hasGuide) "A última atualização falhou; o guia salvo foi preservado."
                else "Não foi possível atualizar o guia."
            status.stale -> "A programação salva precisa ser atualizada."
            else -> ""
        }
        val retry = if (!status.refreshing && status.cooldown && status.nextRetryAt > nowMs) {
            "Nova tentativa após ${updatedLabel(status.nextRetryAt)}."
        } else ""
        // Empty parts are dropped so the sentences are joined by single spaces.
        return listOf(saved, operation, retry).filter(String::isNotEmpty).joinToString(" ")
    }
}
