/*
 * Classifies free-text broadcast titles and descriptions as football matches, replays or games
 * involving a favourite team, and derives day windows and grouping keys for them. Every text check
 * first passes through fold, which strips accents, lowercases and collapses whitespace, so all
 * patterns below are written in plain lowercase ASCII. Matchup detection through the matchup
 * separator is shared by classification, favourite detection and grouping.
 */
package br.com.bravitro.data

import java.security.MessageDigest
import java.text.Normalizer
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

object FootballSchedule {
    const val BRASILIA_TIME_ZONE = "America/Sao_Paulo"

    /**
     * Blank or magazine-style headings, and any mention of another sport, reject at once.
     * Otherwise a match needs a matchup plus a sport or competition word, a competition in the
     * heading, or "futebol" in the heading with competition or coverage words. Example: "Flamengo
     * x Palmeiras" alone is false, while "Futebol: Flamengo x Palmeiras" is true.
     */
    fun isFootball(title: String, description: String? = null): Boolean {
        // Inputs are truncated before folding, which bounds how much text every regex scans.
        val heading = fold(title.take(300))
        val details = fold((description ?: "").take(4000))
        if (heading.isBlank() || magazine.containsMatchIn(heading)) return false
        if (otherSport.containsMatchIn("$heading $details")) return false
        val headingContext = competition.containsMatchIn(heading)
        val context = headingContext || competition.containsMatchIn(details)
        val headingSport = football.containsMatchIn(heading)
        val sport = headingSport || football.containsMatchIn(details)
        val explicitMatch = hasMatchup(heading) || hasMatchup(details)
        return (explicitMatch && (sport || context)) ||
            headingContext ||
            (headingSport && (context || matchCoverage.containsMatchIn("$heading $details")))
    }

    /**
     * Highlight and compacto terms count as replays too, so condensed shows are flagged here.
     */
    fun isReplay(title: String, description: String? = null): Boolean =
        replay.containsMatchIn(fold(title.take(300) + " " + (description ?: "").take(4000)))

    fun isFavorite(broadcast: FootballBroadcast, favoriteTeam: String = "São Paulo"): Boolean =
        isFavorite(broadcast.title, broadcast.description, favoriteTeam)

    fun isFavorite(title: String, description: String? = null, favoriteTeam: String = "São Paulo"): Boolean {
        val name = fold(favoriteTeam).trim()
        if (name.isEmpty()) return false
        val heading = fold(title.take(300))
        // A title match counts alone; a description match counts only when the whole broadcast
        // also classifies as football.
        return favoriteInMatch(heading, name) ||
            (description != null &&
                isFootball(title, description) &&
                favoriteInMatch(fold(description.take(4000)), name))
    }

    /**
     * Only the first separator found is examined. Left is the text after the last ':', ' - ', ','
     * or ';', and right is the text before the first delimiter. Example: "campeonato paulista: sao
     * paulo x santos" gives left "sao paulo", which matches.
     */
    private fun favoriteInMatch(text: String, name: String): Boolean {
        // Checks one side of the matchup against the team name, allowing known aliases and qualifiers.
        fun participant(value: String): Boolean {
            // Leading tags such as "futebol:", "ao vivo -" or "[reprise]" are removed before
            // comparing names.
            val title = participantPrefix.replace(value.trim().removePrefix("[reprise]").trim(), "")
                .trim()
                .trimEnd('.', '!', '?')
            val trailing = title.removePrefix("$name ").replace(".", "")
            return title == name ||
                (name == "sao paulo" && (title == "spfc" || title.startsWith("spfc "))) ||
                (title.endsWith(" $name") &&
                    competition.containsMatchIn(title.removeSuffix(" $name")) &&
                    !venue.containsMatchIn(title.removeSuffix(" $name"))) ||
                (title.startsWith("$name ") &&
                    teamQualifier.containsMatchIn(trailing))
        }

        // "sao paulo - sp x santos" becomes "sao paulo sp x santos", so the state hyphen is not
        // cut as a " - " delimiter, and "sp" then passes as a qualifier.
        val qualifiedText = stateQualifier.replace(text, " sp")
        val match = matchup.find(qualifiedText) ?: return false
        val left = qualifiedText.substring(0, match.range.first)
            .substringAfterLast(':')
            .substringAfterLast(" - ")
            .substringAfterLast(',')
            .substringAfterLast(';')
        val right = qualifiedText.substring(match.range.last + 1)
            .substringBefore(" - ")
            .substringBefore(" | ")
            .substringBefore(" (")
            .substringBefore(". ")
            .substringBefore(',')
            .substringBefore(';')
        return participant(left) || participant(right)
    }

    /**
     * Returns the start and end millis of the local calendar day containing whenMs; any zone other
     * than these two throws.
     */
    fun dayWindow(whenMs: Long, zoneId: String = BRASILIA_TIME_ZONE): FootballDay {
        require(zoneId == BRASILIA_TIME_ZONE || zoneId == "America/Bahia") {
            "Use o horário de Brasília para consultar o dia."
        }
        val day = Calendar.getInstance(TimeZone.getTimeZone(zoneId), Locale.ROOT).apply {
            timeInMillis = whenMs
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // End is found by adding one calendar day and resetting to midnight, not by adding a fixed
        // 24 hours.
        val end = (day.clone() as Calendar).apply {
            add(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        return FootballDay(day.timeInMillis, end.timeInMillis)
    }

    internal fun groupId(title: String, startMs: Long, endMs: Long): String =
        groupId(title, null, startMs, endMs, null)

    /**
     * Identical inputs always give the same SHA-256 hex id. A title without a matchup is told
     * apart by a matchup-bearing description or else by channel, and the replay flag keeps live
     * and replay airings in the same slot separate.
     */
    internal fun groupId(
        title: String,
        description: String?,
        startMs: Long,
        endMs: Long,
        channelId: String?
    ): String {
        val normalized = fold(title).trim()
        val descriptive =
            if (!hasMatchup(normalized)) {
                if (hasMatchup(fold(description ?: ""))) {
                    "description:${fold(description ?: "")}"
                } else {
                    "channel:${channelId.orEmpty()}"
                }
            } else {
                "title"
            }
        // Length prefixes keep differently split fields from producing the same key.
        val key = "${normalized.length}:$normalized:${descriptive.length}:$descriptive:" +
            "replay=${isReplay(title, description)}:$startMs:$endMs"
        return MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
            .joinToString(separator = "") { "%02x".format(it) }
    }

    /**
     * A separator counts only with letters on both sides, so a bare score such as "2 x 1" is not a
     * matchup.
     */
    private fun hasMatchup(text: String): Boolean = matchup.findAll(text).any { match ->
        text.substring(0, match.range.first).any { it.isLetter() } &&
            text.substring(match.range.last + 1).any { it.isLetter() }
    }

    /**
     * Example: "São  Paulo" becomes "sao paulo".
     */
    private fun fold(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(marks, "")
            .lowercase(Locale.ROOT)
            .replace(spaces, " ")
            .trim()

    private val marks = Regex("\\p{M}+")
    private val spaces = Regex("\\s+")
    /**
     * Accepts spaced "x", "vs", "vs." or "versus", or "×" with optional spaces.
     */
    private val matchup = Regex("(?i)(?:\\s+(?:x|vs\\.?|versus)\\s+|\\s*×\\s*)")
    private val football = Regex("\\b(?:futebol|soccer)\\b")
    private val competition = Regex(
        "\\b(?:brasileirao|campeonato brasileiro|brasileiro serie [abcd]|" +
            "copa do brasil|libertadores|sul[- ]americana|champions league|liga dos campeoes|" +
            "premier league|la liga|laliga|bundesliga|ligue 1|copa do mundo|mundial de clubes|" +
            "copa america|eurocopa|campeonato paulista|campeonato carioca|paulistao|" +
            "copa sao paulo|europa league|liga europa|nations league|liga das nacoes)\\b"
    )
    private val otherSport = Regex(
        "\\b(?:futebol americano|american football|nfl|nba|nbb|basquete|basketball|" +
            "volei|voleibol|volleyball|handebol|handball|tenis|tennis|ufc|mma|formula 1|" +
            "futsal|beach soccer|futebol de areia)\\b"
    )
    private val magazine = Regex(
        "\\b(?:revista|magazine|jornal|noticias|redacao|debate|resenha|mesa redonda|" +
            "sports?center|globo esporte|esporte espetacular|donos da bola|troca de passes|" +
            "linha de passe|melhores momentos|highlights|compacto|resumo da rodada)\\b"
    )
    private val replay = Regex(
        "\\b(?:reprise|reapresentacao|retransmissao|gravado|gravada|replay|vt|" +
            "compacto|melhores momentos|highlights)\\b"
    )
    private val matchCoverage = Regex("\\b(?:ao vivo|jogo|partida|confronto|transmissao)\\b")
    private val participantPrefix =
        Regex("^(?:(?:futebol|ao vivo|reprise|replay|vt)\\s*[:|–-]?\\s*)+")
    private val teamQualifier = Regex(
        "^(?:fc|futebol clube|sp|sub[- ]?\\d+|feminino|masculino|\\d+)(?:\\b|$)"
    )
    private val venue = Regex("\\b(?:cidade|estadio|em|sede|local)\\b")
    private val stateQualifier = Regex(
        "(?<=\\p{L})\\s*-\\s*sp\\b"
    )
}
