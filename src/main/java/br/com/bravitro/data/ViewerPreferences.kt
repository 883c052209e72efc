/*
 * Holds viewer playback preferences. normalized() strips control characters from the team name,
 * trims it and caps it at 80 characters. It also maps each language setting to a canonical
 * language tag or the "auto" value.
 */
package br.com.bravitro.data

import java.util.Locale

data class ViewerPreferences(
    val favoriteTeam: String = "São Paulo",
    val audioLanguage: String = AUTO_LANGUAGE,
    val subtitleLanguage: String = AUTO_LANGUAGE,
    val subtitlesEnabled: Boolean = true,
    val autoplayNextEpisode: Boolean = true,
) {
    fun normalized(): ViewerPreferences {
        // If the name is blank after cleanup, the default team is used.
        val team = favoriteTeam.filterNot(Char::isISOControl).trim().take(80).ifBlank { "São Paulo" }
        return copy(
            favoriteTeam = team,
            audioLanguage = audioLanguage.normalizedLanguage(),
            subtitleLanguage = subtitleLanguage.normalizedLanguage(),
        )
    }

    companion object {
        const val AUTO_LANGUAGE = "auto"

        private fun String.normalizedLanguage(): String {
            val value = trim()
            if (value.equals(AUTO_LANGUAGE, ignoreCase = true)) return AUTO_LANGUAGE
            // Inner whitespace or control characters reject the whole value rather than being
            // repaired.
            if (value.isBlank() || value.length > 64 || value.any { it.isISOControl() || it.isWhitespace() }) {
                return AUTO_LANGUAGE
            }
            return runCatching {
                // Underscores are swapped, so "pt_BR" becomes "pt-BR"; a malformed tag makes
                // build() throw, which getOrDefault turns into auto.
                val locale = Locale.Builder()
                    .setLanguageTag(value.replace('_', '-'))
                    .build()
                locale.toLanguageTag()
                    .takeIf { language -> locale.language.isNotBlank() && language != "und" }
                    ?: AUTO_LANGUAGE
            }.getOrDefault(AUTO_LANGUAGE)
        }
    }
}
