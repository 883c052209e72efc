/*
 * Lists the results a guide refresh can report; decision returns only four.
 */
package br.com.bravitro.data

enum class EpgRefreshOutcome {
    NO_SOURCE,
    FRESH,
    COOLDOWN,
    BUSY,
    REFRESHED,
    FAILED
}
