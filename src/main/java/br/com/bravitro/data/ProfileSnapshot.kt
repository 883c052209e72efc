/*
 * One profile's favorites, history and subtitle and viewer preferences, empty by default.
 */
package br.com.bravitro.data

data class ProfileSnapshot(
    val favorites: Set<String> = emptySet(),
    val history: List<PlaybackProgress> = emptyList(),
    val subtitles: SubtitlePrefs = SubtitlePrefs(),
    val preferences: ViewerPreferences = ViewerPreferences(),
)
