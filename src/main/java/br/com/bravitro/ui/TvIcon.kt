/*
 * Lists the icons TvIconDrawable draws, each turned into a path by iconPath.
 */
package br.com.bravitro.ui

internal enum class TvIcon {
    HOME, TV, MOVIES, SERIES, FOOTBALL, HEART, HEART_FILLED, SEARCH, PROFILE, LIBRARY,
    BACK, CHEVRON_LEFT, CHEVRON_RIGHT, CHEVRON_DOWN,
    PLAY, PAUSE, REPLAY, CHECK, CIRCLE_CHECK, AUDIO, SUBTITLES, SETTINGS,
    UPLOAD, REFRESH, CALENDAR, FILTER, GRID, INFO, CLOSE, PLUS, SKIP_BACK, SKIP_FORWARD
}
