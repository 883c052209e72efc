/*
 * The three display states of a programme relative to now.
 */
package br.com.bravitro.ui

internal enum class ProgrammeUiState {
    SCHEDULED,
    LIVE,
    ENDED,
}
